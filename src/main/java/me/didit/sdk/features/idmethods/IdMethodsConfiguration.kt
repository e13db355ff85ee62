package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.WalletProvider

/**
 * Per-session configuration for the ID methods screen.
 *
 * @property entry         the selected country's resolved methods.
 * @property countryCode   selected country.
 * @property documentTypes allowed document types for the document step.
 * @property canChangeCountry whether the user may change the country.
 */
internal data class IdMethodsConfiguration(
    val entry: CountryIdMethods = CountryIdMethods.documentOnly(""),
    val countryCode: String = "",
    val documentTypes: List<DocumentType> = emptyList(),
    val canChangeCountry: Boolean = false,
) {
    fun groups(): List<MethodGroup> = IdMethodsModel.methodGroups(entry, documentTypes)

    /**
     * Unlike groups(), this ignores entry.documentEnabled and depends only on documentTypes being
     * non-empty.
     */
    fun documentGroups(): List<MethodGroup> = IdMethodsModel.documentGroup(documentTypes)

    fun lookupFields(): List<LookupRequestField> = IdLookupValidators.formFields(entry.idLookup.requestFields)

    fun lookupConsent(): String? = entry.idLookup.consent

    /**
     * Always returns a value in 1..5, whatever is reported or configured.
     */
    fun maxAttempts(reported: Int? = null): Int = IdMethodsModel.lookupMaxAttempts(entry, reported)

    fun canFallBackToDocument(method: IdVerificationMethod): Boolean = IdMethodsModel.canFallBackToDocument(entry, documentTypes, method)

    /**
     * True only when wallet is the sole group and it lists more than one provider. The groups are
     * rebuilt on every read.
     */
    val isWalletPicker: Boolean
        get() {
            val groups = groups()
            return groups.size == 1 &&
                groups.first().method == IdVerificationMethod.WALLET &&
                groups.first().options.size > 1
        }

    /**
     * An unknown id, or any id while the wallet is disabled, yields a provider built from
     * providerId alone, so callers always get a value.
     */
    fun provider(providerId: String): WalletProvider = IdMethodsModel.walletProviders(entry).find { it.id == providerId } ?: WalletProvider(
        providerId,
        providerId,
    )

    /**
     * Whether the picker would offer any option OTHER than the one identified by
     * [current] (and [currentProviderId] for a wallet). True whenever the user can
     * change the country, or another launchable method/provider exists.
     */
    fun hasAlternativeMethod(
        current: IdVerificationMethod,
        currentProviderId: String? = null,
    ): Boolean = IdMethodsModel.hasAlternativeMethod(entry, documentTypes, current, currentProviderId, canChangeCountry)
}

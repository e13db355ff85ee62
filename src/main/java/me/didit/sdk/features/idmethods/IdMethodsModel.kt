package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.WalletProvider

/** Pure response/config mapping and screen routing. */
internal object IdMethodsModel {
    /** Used when no `max_attempts` is given. */
    internal const val DEFAULT_LOOKUP_MAX_ATTEMPTS = 2
    private const val MIN_LOOKUP_MAX_ATTEMPTS = 1

    private const val MAX_LOOKUP_MAX_ATTEMPTS = 5

    fun methodsForCountry(methods: Map<String, CountryIdMethods>?, country: String?): CountryIdMethods {
        // A null or empty country gives a document-only entry with an empty code. A country
        // missing from the map gives a document-only entry for that code.
        if (country.isNullOrEmpty()) return CountryIdMethods.documentOnly("")
        return methods?.get(country) ?: CountryIdMethods.documentOnly(country)
    }

    fun hasNonDocumentMethod(methods: Map<String, CountryIdMethods>?, country: String?): Boolean {
        val entry = methodsForCountry(methods, country)
        // A wallet counts only when it is enabled and has providers. Coming-soon providers still
        // count here.
        return entry.idLookup.enabled || (entry.wallet.enabled && entry.wallet.providers.isNotEmpty())
    }

    fun selectableCountryCodes(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): List<String> {
        // Insertion order is kept, so document countries come first in their given order.
        // Countries added only for other methods follow in map key order, and duplicates are
        // dropped.
        val seen = linkedSetOf<String>()
        documentCountryCodes.forEach { seen.add(it) }
        methods?.keys?.forEach { code ->
            if (hasNonDocumentMethod(methods, code)) seen.add(code)
        }
        return seen.toList()
    }

    fun soleDocumentOnlyCountry(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): String? {
        val all = selectableCountryCodes(documentCountryCodes, methods)
        val only = all.singleOrNull() ?: return null
        // Returns a code only when exactly one country is selectable and it offers nothing beyond
        // documents.
        return if (!hasNonDocumentMethod(methods, only)) only else null
    }

    /**
     * A disabled wallet hides its providers even when some are configured.
     */
    fun walletProviders(entry: CountryIdMethods): List<WalletProvider> = if (entry.wallet.enabled) entry.wallet.providers else emptyList()

    /**
     * Reported `max_attempts` (from a backend error) wins, else the configured
     * value, else [DEFAULT_LOOKUP_MAX_ATTEMPTS]; clamped 1...5.
     */
    fun lookupMaxAttempts(entry: CountryIdMethods, reported: Int? = null): Int {
        // A reported value beats the configured one even when it is larger. For example, reported
        // 9 gives 5, reported 0 gives 1, and nothing set gives 2.
        val raw = reported ?: entry.idLookup.maxAttempts ?: DEFAULT_LOOKUP_MAX_ATTEMPTS
        return raw.coerceIn(MIN_LOOKUP_MAX_ATTEMPTS, MAX_LOOKUP_MAX_ATTEMPTS)
    }

    fun canRetryLookup(entry: CountryIdMethods, attemptsUsed: Int, reportedMaxAttempts: Int? = null): Boolean {
        val max = lookupMaxAttempts(entry, reportedMaxAttempts)
        // attemptsUsed counts attempts already made. With max 2, a retry is allowed after 0 or 1
        // attempts but not after 2.
        return attemptsUsed < max
    }

    fun canRetryAfterLookup(
        entry: CountryIdMethods,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): Boolean = nextAction == LookupNextAction.RETRY && canRetryLookup(entry, attemptsUsed, reportedMaxAttempts)

    /** Whether a fallback-to-document policy exists for [method] and documents are enabled. */
    fun fallbackToDocument(
        entry: CountryIdMethods,
        method: IdVerificationMethod,
    ): Boolean {
        val policy =
            when (method) {
                IdVerificationMethod.ID_LOOKUP -> entry.idLookup.fallbackToDocument
                IdVerificationMethod.WALLET -> entry.wallet.fallbackToDocument
                // Documents have no further fallback.
                IdVerificationMethod.DOCUMENT -> false
            }
        // A policy alone is not enough. Documents must be enabled for the country too.
        return policy && entry.documentEnabled
    }

    /**
     * True only when [method] has a fallback-to-document policy AND there are
     * allowed document types to continue with.
     */
    fun canFallBackToDocument(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        method: IdVerificationMethod,
    ): Boolean = fallbackToDocument(entry, method) && documentTypes.isNotEmpty()

    /**
     * Ordering: Wallet -> Document -> ID Lookup. A group gets a divider only when
     * another group is listed above it; document alone (or lookup alone) has no
     * divider.
     */
    fun methodGroups(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
    ): List<MethodGroup> {
        val result = mutableListOf<MethodGroup>()
        val providers = walletProviders(entry)
        if (providers.isNotEmpty()) {
            result.add(MethodGroup(IdVerificationMethod.WALLET, providers.map { MethodOption.Wallet(it) }, isAlternative = false))
        }
        // Both the flag and a non-empty type list are required, or the document group is omitted.
        if (entry.documentEnabled && documentTypes.isNotEmpty()) {
            result.add(
                MethodGroup(
                    IdVerificationMethod.DOCUMENT,
                    documentTypes.map { MethodOption.Document(it) },
                    isAlternative = result.isNotEmpty(),
                ),
            )
        }
        if (entry.idLookup.enabled) {
            result.add(
                MethodGroup(
                    IdVerificationMethod.ID_LOOKUP,
                    listOf(MethodOption.IdLookup),
                    isAlternative = result.isNotEmpty(),
                ),
            )
        }
        return result
    }

    fun documentGroup(documentTypes: List<DocumentType>): List<MethodGroup> = if (documentTypes.isEmpty()) {
        emptyList()
    } else {
        listOf(
            MethodGroup(
                IdVerificationMethod.DOCUMENT,
                documentTypes.map { MethodOption.Document(it) },
                isAlternative = false,
            ),
        )
    }

    fun allOptions(groups: List<MethodGroup>): List<MethodOption> = groups.flatMap { it.options }

    /** Destination for an option the user picked. */
    fun screenForOption(option: MethodOption): IdMethodScreen =
        when (option) {
            is MethodOption.Wallet -> IdMethodScreen.WalletLaunch(option.provider.id)
            is MethodOption.IdLookup -> IdMethodScreen.LookupForm
            is MethodOption.Document -> IdMethodScreen.Entry
        }

    /**
     * Where the flow should land when opened. Anything but exactly one option
     * shows the chooser. A single document option yields null; a single wallet
     * (not coming soon) or ID lookup launches directly unless the country can be
     * changed, in which case the chooser is shown.
     */
    fun initialScreen(groups: List<MethodGroup>, canChangeCountry: Boolean = false): IdMethodScreen? {
        val all = allOptions(groups)
        // Zero options also land on the chooser, not only several.
        if (all.size != 1) return IdMethodScreen.Entry
        val only = all.first()
        return when (only) {
            is MethodOption.Document -> null
            is MethodOption.Wallet ->
                if (only.provider.isComingSoon || canChangeCountry) {
                    IdMethodScreen.Entry
                } else {
                    screenForOption(only)
                }
            is MethodOption.IdLookup ->
                if (canChangeCountry) {
                    IdMethodScreen.Entry
                } else {
                    screenForOption(only)
                }
        }
    }

    /**
     * True when the chooser would offer any option other than the one identified by
     * [current]/[currentProviderId]: the country is changeable, or another
     * launchable method/provider exists. Coming-soon wallet providers don't count.
     */
    fun hasAlternativeMethod(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        current: IdVerificationMethod,
        currentProviderId: String? = null,
        canChangeCountry: Boolean = false,
    ): Boolean {
        // Being able to change country is always an alternative, even when no other method exists.
        if (canChangeCountry) return true
        return methodGroups(entry, documentTypes).any { group ->
            if (group.method != current) {
                // Any other group counts if it has an option that is not a coming-soon wallet
                // provider. Document and lookup options always count.
                group.options.any { !(it is MethodOption.Wallet && it.provider.isComingSoon) }
            } else {
                // Within the current group only a wallet can offer an alternative, meaning another
                // launchable provider. When currentProviderId is null, any launchable provider
                // counts.
                group.method == IdVerificationMethod.WALLET &&
                    group.options.any {
                        it is MethodOption.Wallet && !it.provider.isComingSoon && it.provider.id != currentProviderId
                    }
            }
        }
    }

    /**
     * Where to go after a lookup result. COMPLETE/DECLINE -> Complete. Otherwise
     * the failed screen ([IdMethodScreen.LookupFailed]) when a retry is allowed or
     * a document fallback is possible, else a hard decline.
     */
    fun screenAfterLookup(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): IdMethodDestination =
        when {
            // DECLINE is final here, like COMPLETE, and never leads to the declined screen.
            nextAction == LookupNextAction.COMPLETE || nextAction == LookupNextAction.DECLINE -> IdMethodDestination.Complete
            // Retry needs the RETRY action. Any other non-final action still reaches LookupFailed
            // only through the document fallback below.
            canRetryAfterLookup(entry, nextAction, attemptsUsed, reportedMaxAttempts) -> IdMethodDestination.Screen(IdMethodScreen.LookupFailed)
            canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP) -> IdMethodDestination.Screen(IdMethodScreen.LookupFailed)
            else -> IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP))
        }

    /**
     * Where to go after a lookup failure: the failed screen when a retry is
     * allowed or a document fallback is possible, else the declined screen.
     */
    fun screenAfterLookupFailure(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): IdMethodScreen =
        if (canRetryLookup(entry, attemptsUsed, reportedMaxAttempts) ||
            canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP)
        ) {
            IdMethodScreen.LookupFailed
        } else {
            IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP)
        }

    /** Where to go after a wallet start call failed: the wallet failed screen. */
    fun screenAfterWalletStartFailure(providerId: String): IdMethodScreen = IdMethodScreen.WalletFailed(providerId)

    /**
     * Where to go after a wallet status read. Complete on COMPLETE/DECLINE, Wait
     * while in progress; on FALLBACK_TO_DOCUMENT the failed screen when a document
     * fallback is possible, else the declined screen.
     */
    fun screenAfterWallet(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: WalletNextAction,
        providerId: String,
    ): IdMethodDestination =
        when (nextAction) {
            WalletNextAction.COMPLETE, WalletNextAction.DECLINE -> IdMethodDestination.Complete
            WalletNextAction.WAIT -> IdMethodDestination.Screen(IdMethodScreen.WalletWaiting(providerId))
            WalletNextAction.FALLBACK_TO_DOCUMENT ->
                if (canFallBackToDocument(entry, documentTypes, IdVerificationMethod.WALLET)) {
                    IdMethodDestination.Screen(IdMethodScreen.WalletFailed(providerId))
                } else {
                    IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.WALLET, providerId))
                }
        }
}

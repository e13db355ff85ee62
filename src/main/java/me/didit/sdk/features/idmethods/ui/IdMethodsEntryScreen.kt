/*
 * Builds the ID method entry screen: it resolves the country code once, hands the title,
 * description and info button to IdMethodScreenScaffold, and then fills the body. The body holds
 * an optional country selector, then one labelled column per group with one row per option. Every
 * row sends its own option back through onSelect, so picking a method is left to the caller.
 * groupLabel turns a group's method and isAlternative flag into the section heading. Wallets
 * marked coming soon are drawn disabled and carry a status label.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.features.idmethods.MethodGroup
import me.didit.sdk.features.idmethods.MethodOption
import me.didit.sdk.models.Country
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Entry screen listing the ID verification methods grouped by section. The title and copy
 * swap between the wallet picker and the mixed entry variants based on [showWalletProviders].
 * Iterates [groups] in order.
 */
@Composable
internal fun IdMethodsEntryScreen(
    groups: List<MethodGroup>,
    countryCode: String,
    showWalletProviders: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    onSelect: (MethodOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read here at composition level because displayName on a document type takes a
    // Context as an argument.
    val context = LocalContext.current
    // Country.from may return null. In that case the country selector below is left out, but the
    // raw countryCode is still passed to displayName for document titles.
    val country = Country.from(countryCode)

    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = stringResource(
            if (showWalletProviders) R.string.id_methods_wallet_picker_title
            else R.string.id_methods_entry_title,
        ),
        description = stringResource(
            if (showWalletProviders) R.string.id_methods_wallet_picker_description
            else R.string.id_methods_entry_description,
        ),
        onClose = onClose,
        modifier = modifier,
        trailing = {
            DiditIdMethodsInfoButton(
                title = stringResource(R.string.id_methods_entry_info_title),
                description = stringResource(R.string.id_methods_entry_info_description),
            )
        },
    ) {
        // The selector still shows when onChangeCountry is null. It then has no dropdown
        // indicator, and the safe call makes a click do nothing.
        if (country != null) {
            SelectedCountryView(
                country = country,
                showDropdownIndicator = onChangeCountry != null,
                onClick = { onChangeCountry?.invoke() },
            )
        }

        groups.forEach { group ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.Start,
            ) {
                // withRule uses the same isAlternative flag that makes groupLabel pick the _alt
                // heading strings. So an alternative section gets both a rule and the alternative
                // wording.
                MethodGroupLabel(
                    text = groupLabel(group),
                    withRule = group.isAlternative,
                )

                // Rows are spaced with spacingMD. The outer column spaces the label from this
                // block with spacingSM.
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Options are drawn in list order. Any MethodOption subtype other than Wallet,
                    // Document or IdLookup falls into the else branch and draws nothing.
                    group.options.forEach { option ->
                        when (option) {
                            is MethodOption.Wallet -> MethodRow(
                                title = option.provider.name,
                                statusLabel = if (option.provider.isComingSoon) {
                                    // A coming-soon provider gets this label and also enabled =
                                    // false. Its onClick still points at onSelect.
                                    stringResource(R.string.id_methods_wallet_coming_soon)
                                } else null,
                                enabled = !option.provider.isComingSoon,
                                onClick = { onSelect(option) },
                                leading = {
                                    WalletMark(
                                        providerId = option.provider.id,
                                        providerName = option.provider.name,
                                    )
                                },
                            )
                            is MethodOption.Document -> MethodRow(
                                title = option.documentType.displayName(countryCode, context),
                                onClick = { onSelect(option) },
                                leading = {
                                    MethodGlyph(iconResId = option.documentType.getIconResId())
                                },
                            )
                            is MethodOption.IdLookup -> MethodRow(
                                title = stringResource(R.string.id_methods_entry_lookup_row),
                                onClick = { onSelect(option) },
                                leading = {
                                    MethodGlyph(iconResId = R.drawable.ic_document_id_card)
                                },
                            )
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}

/**
 * This is composable because it calls stringResource. The when is used as an expression with no
 * else branch, so it must cover every IdVerificationMethod value, and a new enum value will not
 * compile until it has a branch here.
 */
@Composable
private fun groupLabel(group: MethodGroup): String = when (group.method) {
    // The wallet heading ignores isAlternative. For example, a WALLET group with isAlternative =
    // true still shows id_methods_entry_wallets_label.
    IdVerificationMethod.WALLET -> stringResource(R.string.id_methods_entry_wallets_label)
    // For example, a DOCUMENT group with isAlternative = true shows
    // id_methods_entry_documents_label_alt, and with false it shows
    // id_methods_entry_documents_label.
    IdVerificationMethod.DOCUMENT -> stringResource(
        if (group.isAlternative) R.string.id_methods_entry_documents_label_alt
        else R.string.id_methods_entry_documents_label,
    )
    // ID_LOOKUP follows the same rule: when isAlternative is true it shows the _alt lookup heading
    // instead of the plain one.
    IdVerificationMethod.ID_LOOKUP -> stringResource(
        if (group.isAlternative) R.string.id_methods_entry_lookup_label_alt
        else R.string.id_methods_entry_lookup_label,
    )
}

/*
 * A combined callback that reports the chosen country first and then calls onDismiss, so the
 * selection is delivered before the picker closes.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

private class CountrySelectedAndDismiss(
    private val onCountrySelected: (Country) -> Unit,
    private val onDismiss: () -> Unit
): (Country) -> Unit {
    override fun invoke(country: Country) {
        onCountrySelected(country)
        onDismiss()
    }
}

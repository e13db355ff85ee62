/*
 * Hides the country selector by writing false into its shared Compose visibility flag.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

private class CloseCountrySelectorAction(
    private val showCountrySelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCountrySelector.value = false
    }
}

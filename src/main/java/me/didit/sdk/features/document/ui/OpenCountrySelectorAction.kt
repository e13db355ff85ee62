/*
 * Shows the country selector by setting its shared Compose visibility flag.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

private class OpenCountrySelectorAction(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When no selection is needed, the call does nothing and leaves the flag as it was.
        if (needsCountrySelection) {
            showCountrySelector.value = true
        }
    }
}

package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Opens the country selector when country selection is needed. */
private class ShowCountrySelectorIfNeeded(
    private val needsCountrySelection: Boolean,
    private val showCountrySelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets true; when selection is not needed the state stays untouched.
        if (needsCountrySelection) showCountrySelector.value = true
    }
}

/*
 * A no-argument callback that writes false into the shared country-selector state, so Compose
 * readers of that state recompose.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Dismisses the country selector. */
private class CloseCountrySelector(
    private val showCountrySelector: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCountrySelector.value = false
    }
}

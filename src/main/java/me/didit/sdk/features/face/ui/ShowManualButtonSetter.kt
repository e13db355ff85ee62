/*
 * Turns a Compose boolean state into a plain setter function for the manual-button flag.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

private class ShowManualButtonSetter(
        private val showManualButtonState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showManualButtonState.value = value
    }
}

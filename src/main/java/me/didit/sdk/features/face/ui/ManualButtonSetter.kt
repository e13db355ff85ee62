/*
 * Writes each received boolean into the shared showManualButton state, so its readers recompose.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class ManualButtonSetter(
    private val showManualButton: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        showManualButton.value = it
    }
}

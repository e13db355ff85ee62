/*
 * Writes each boolean it receives into the shared isCapturing state, so readers of that state
 * recompose.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class CapturingFlagSetter(
    private val isCapturing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        isCapturing.value = it
    }
}

/*
 * Stores each reported boolean in the shared isCapturing state that composables observe.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class CapturingSetter(
    private val isCapturing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        isCapturing.value = it
    }
}

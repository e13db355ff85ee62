/*
 * A function object that copies the passed boolean into the isCapturing Compose state on every
 * call.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class CapturingUpdater(
    private val isCapturing: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isCapturing.value = value
    }
}

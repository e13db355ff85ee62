/*
 * Adds one to a shared integer state on each call, so anything reading that state sees a new
 * value.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue

internal class CameraRestartTrigger(
    private val cameraRestartSignal: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val signal by cameraRestartSignal
        cameraRestartSignal.intValue = signal + 1
    }
}

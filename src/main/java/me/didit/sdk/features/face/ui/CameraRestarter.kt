/*
 * Increments the shared restart signal by one per call, giving readers of that Compose state a
 * fresh value each time.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue

internal class CameraRestarter(
    private val cameraRestartSignal: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val currentSignal by cameraRestartSignal
        cameraRestartSignal.intValue = currentSignal + 1
    }
}

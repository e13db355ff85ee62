/*
 * Each call raises a shared Compose int state by one, publishing a fresh value.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState

private class CameraRestartIncrementer(
        private val cameraRestartSignalState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        cameraRestartSignalState.intValue++
    }
}

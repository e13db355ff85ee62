/*
 * Hides the camera menu by setting the shared showCameraMenu state to false.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class CloseCameraMenu(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCameraMenu.value = false
    }
}

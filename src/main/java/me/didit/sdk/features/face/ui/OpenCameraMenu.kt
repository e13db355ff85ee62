/*
 * Shows the camera menu by setting the shared showCameraMenu state to true.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class OpenCameraMenu(
    private val showCameraMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCameraMenu.value = true
    }
}

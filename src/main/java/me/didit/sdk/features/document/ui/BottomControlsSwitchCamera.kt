/*
 * Click handler for one camera-menu entry. It closes the menu by clearing the shared flag, then
 * reports the chosen option to the switch callback.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.camera.CameraOption

private class BottomControlsSwitchCamera(

    private val onSwitchCamera: (CameraOption) -> Unit,

    private val option: CameraOption,

    private val showCameraMenu: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {
        showCameraMenu.value = false
        onSwitchCamera(option)
    }
}

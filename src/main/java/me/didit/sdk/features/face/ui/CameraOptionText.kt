/*
 * Renders one camera option's label as dropdown text and recolors it whenever the shared
 * selected-camera state changes.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class CameraOptionText(
    private val option: CameraOption,
    private val selectedCamera: MutableState<CameraOption?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here subscribes this text to it, so it recomposes on a new selection;
        // options are matched by id, and a null selection highlights none.
        val selected = selectedCamera.value
        // The currently selected camera is highlighted with the button color
        Text(
            text = option.label,
            color = if (option.id == selected?.id) ThemeManager.button1 else ThemeManager.primary,
            style = DiditTypography.body,
        )
    }
}

/*
 * Draws one camera option's label as body-styled text, coloured to show whether it is the camera
 * the user has selected.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
private fun BottomControlsCameraLabel(option: CameraOption, selectedCamera: CameraOption?) {
    Text(
        text = option.label,
        style = DiditTypography.body,
        color = if (option.id == selectedCamera?.id) ThemeManager.button1 else ThemeManager.primary
    )
}

/*
 * Thin wrapper over Material 3 AlertDialog that fills in SDK theme defaults. The title and text
 * colours are always the theme's primary and secondary and cannot be overridden. Shape and
 * container colour have defaults that callers may replace.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.DialogProperties
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Alert dialog in the SDK theme: panel radius, page background, primary title and secondary text.
 */
@Composable
fun SdkAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    shape: Shape = RoundedCornerShape(DiditDimensions.radiusPanel),
    containerColor: Color = ThemeManager.background,
    properties: DialogProperties? = null,
) {
    // A null properties argument becomes a default DialogProperties, so callers can leave it out.
    // The slots are passed through unchanged, so a null title or text leaves that slot empty.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = shape,
        containerColor = containerColor,
        titleContentColor = ThemeManager.primary,
        textContentColor = ThemeManager.secondary,
        properties = properties ?: DialogProperties(),
    )
}

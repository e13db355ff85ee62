/*
 * Turns an upload status into an inline pill: the public composable picks a variant by state, and
 * two private composables draw the in-progress and error pills from theme colors and dimensions.
 * The caller's modifier goes only to the pill that is drawn, so the caller sets placement and each
 * pill sets its own width and padding.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Renders the inline upload status pill.
 *
 *   - Uploading / Processing -> background-colored pill with surface2 border,
 *     the processing text and a 20dp indeterminate progress indicator.
 *   - Error              -> error-tinted pill with close icon + message.
 *   - DocumentNotAllowed -> error-tinted pill with close icon + message.
 *   - Any other state    -> nothing is shown.
 */
@Composable
internal fun UploadInlineStatusView(
    uploadStatus: UploadStatusState,
    processingText: String,
    modifier: Modifier = Modifier,
) {
    // States not matched fall to the else branch, which calls no composable, so nothing is drawn
    // and no space is taken.
    when (uploadStatus) {
        is UploadStatusState.Uploading, is UploadStatusState.Processing -> {
            // Uploading and Processing share this branch, so the visible text comes only from
            // processingText and never from the state.
            ProcessingPill(text = processingText, modifier = modifier)
        }
        is UploadStatusState.Error -> {
            ErrorPill(
                message = uploadStatus.message,
                modifier = modifier,
            )
        }
        is UploadStatusState.DocumentNotAllowedError -> {
            // Draws the same pill as Error; only the message source differs.
            ErrorPill(
                message = uploadStatus.message,
                modifier = modifier,
            )
        }
        else -> Unit
    }
}

/**
 * The outer full-width Row only centers the inner Row, so the pill stays as wide as its content
 * instead of stretching.
 */
@Composable
private fun ProcessingPill(text: String, modifier: Modifier) {
    // One shape serves both the background and the border so their corners line up.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .background(color = ThemeManager.background, shape = shape)
                .border(width = 1.dp, color = ThemeManager.surface2, shape = shape)
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingSM),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With maxLines = 1 the pill stays a single line and long text is cut off instead of
            // wrapping.
            Text(
                text = text,
                color = ThemeManager.primary,
                maxLines = 1,
                style = DiditTypography.body,
            )
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = ThemeManager.button1,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun ErrorPill(message: String, modifier: Modifier) {
    // Unlike ProcessingPill, the error pill itself fills the width, on an error color at 20% alpha
    // so the full-strength error text and icon stand out.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(
                color = DiditColors.error.copy(alpha = 0.2f),
                shape = RoundedCornerShape(DiditDimensions.radiusSmall),
            )
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription leaves the icon out of accessibility services; the message
        // text carries the meaning.
        Icon(
            painter = painterResource(R.drawable.ic_close_circle_fill),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = DiditColors.error,
        )
        // weight(1f) gives the message all width left after the icon, and with no maxLines it
        // wraps onto more lines.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = DiditColors.error,
            style = DiditTypography.body.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/*
 * Renders a full-width, fixed-height Material 3 button that takes its second button colors and its
 * corner radius from ThemeManager. A loading flag swaps the content for a spinner and blocks
 * clicks, while only the enabled flag controls the dimming.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Secondary action button.
 * Uses button2/buttonText2 colors with theme-derived radius.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val theme = ThemeManager

    // Clicks are blocked when the button is disabled or loading, but only enabled drives the 0.5
    // alpha, so a loading button stays fully opaque. The disabled colors match the enabled ones,
    // so Material's own disabled styling does not change the look.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(theme.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = theme.button2,
            contentColor = theme.buttonText2,
            disabledContainerColor = theme.button2,
            disabledContentColor = theme.buttonText2,
        ),
    ) {
        // While loading, the spinner replaces both the leading icon and the label.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = theme.buttonText2,
                strokeWidth = 2.5.dp,
            )
        } else {
            leadingIcon?.invoke()
            // The gap is added only when an icon was supplied, so a text-only button has no
            // leading offset.
            if (leadingIcon != null) {
                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
            }
            Text(
                text = text,
                style = DiditTypography.button,
            )
        }
    }
}

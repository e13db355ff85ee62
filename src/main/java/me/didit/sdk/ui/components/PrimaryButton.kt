/*
 * Full-width themed button whose loading state swaps the label for a spinner and blocks clicks
 * without dimming. Dimming happens only when the caller passes enabled = false.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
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
 * Primary call-to-action button.
 * Uses button1/buttonText1 colors with theme-derived radius; a spinner replaces the label while loading.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val theme = ThemeManager

    // Loading disables the Button, so clicks are ignored, but the disabled colours equal the
    // enabled ones, so a loading button keeps full colour. Only enabled = false halves the alpha.
    // For example, enabled = true with loading = true gives alpha 1 and no clicks.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(DiditDimensions.buttonHeight)
            .alpha(if (enabled) 1f else 0.5f),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(theme.radiusButton),
        colors = ButtonDefaults.buttonColors(
            containerColor = theme.button1,
            contentColor = theme.buttonText1,
            disabledContainerColor = theme.button1,
            disabledContentColor = theme.buttonText1,
        ),
    ) {
        // The 24dp spinner uses the label colour so it reads on button1 the same way the text
        // does.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = theme.buttonText1,
                strokeWidth = 2.5.dp,
            )
        } else {
            Text(text = text, style = DiditTypography.button)
        }
    }
}

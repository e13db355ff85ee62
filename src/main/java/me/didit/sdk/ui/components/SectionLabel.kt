/*
 * Shows a caption-style label, uppercased before display, in medium weight and the theme's
 * surface1 color.
 */
package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Small all-caps section label: a compact caption string
 * colored `surface1` with a 0.5sp letter-spacing.
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    val theme = ThemeManager
    // The text is uppercased here on each call, so callers may pass it in any case, and the
    // caller's modifier is passed through unchanged.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        style = DiditTypography.caption.copy(
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
        ),
        color = theme.surface1,
    )
}

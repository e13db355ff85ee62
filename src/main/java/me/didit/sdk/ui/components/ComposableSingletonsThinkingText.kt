package me.didit.sdk.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Each line is shown as given, centred, with the theme's onBackground colour read at composition.
 */
internal object ComposableSingletonsThinkingText {
    /** Renders a single line of the thinking text. */
    var `lambda-1`: @Composable (String) -> Unit = { line: String ->
        Text(
            text = line,
            textAlign = TextAlign.Center,
            color = ThemeManager.onBackground,
            style = DiditTypography.caption,
        )
    }
}

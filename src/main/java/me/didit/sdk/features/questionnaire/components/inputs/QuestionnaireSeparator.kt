/*
 * Draws a themed horizontal divider with vertical spacing above and below it.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/** Horizontal divider in `surface2` at 50% opacity with vertical spacing. */
@Composable
fun QuestionnaireSeparator(modifier: Modifier = Modifier) {
    // Padding is chained after the caller's modifier, so it sits inside any size or background the
    // caller sets.
    HorizontalDivider(
        modifier = modifier.padding(vertical = DiditDimensions.spacingMD),
        color = ThemeManager.surface2.copy(alpha = 0.5f),
    )
}

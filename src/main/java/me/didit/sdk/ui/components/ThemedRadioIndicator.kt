/*
 * Draws a 22dp circular ring colored from the theme's panel value and adds an 11dp filled center
 * dot when selected. It has no click handling of its own, so any interaction must come from the
 * caller through the modifier.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Minimal radio indicator drawn as a ring + filled dot. Uses brand
 * `panel` as the selected color.
 */
@Composable
fun ThemedRadioIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    val theme = ThemeManager
    // An unselected ring keeps the same panel hue at 40% alpha rather than switching to another
    // color.
    val borderColor = if (isSelected) theme.panel else theme.panel.copy(alpha = 0.4f)

    Box(
        modifier = modifier
            .size(22.dp)
            .border(width = 2.dp, color = borderColor, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (isSelected) {
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .background(color = theme.panel, shape = CircleShape)
            )
        }
    }
}

package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Hairline that sets the button area off from the content above it, centred in [thickness] of height.
 */
@Composable
fun ButtonSeparator(thickness: Dp = 1.dp, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth().height(thickness), contentAlignment = Alignment.Center) {
        HorizontalDivider(thickness = 1.dp, color = ThemeManager.surface2)
    }
}

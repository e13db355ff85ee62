package me.didit.sdk.features.phone.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared clear glyph at a fixed 17dp. Accessibility services announce it as "Clear", since the
 * icon has no visible text.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(17.dp),
        tint = ThemeManager.surface1,
    )
}

/*
 * Holds one shared composable lambda that draws a small close icon in the theme's secondary
 * colour.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import me.didit.sdk.ui.theme.ThemeManager

/**
 * Top-level, so every use shares this one lambda instance rather than building a new one.
 */
internal val `lambda-1`: @Composable (() -> Unit) = {
  Icon(imageVector = Icons.Filled.Close, contentDescription = "Dismiss",
      modifier = Modifier.size(14.dp),
      tint = ThemeManager.secondary)
}

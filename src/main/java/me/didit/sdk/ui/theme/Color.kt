package me.didit.sdk.ui.theme

import android.graphics.Color as AndroidColor
import androidx.compose.ui.graphics.Color

/**
 * Parse a hex color string to Compose Color.
 * Handles: #RGB, #RRGGBB, #AARRGGBB formats.
 * Returns null on invalid input.
 */
fun String.toColorOrNull(): Color? {
    // Only one leading '#' is stripped, so "##fff" leaves "#fff" (length 4) and returns null.
    val hex = removePrefix("#")
    return try {
        when (hex.length) {
            // Eight digits are read with alpha first, so "80FF0000" is half-transparent red.
            8 -> Color(AndroidColor.parseColor("#$hex"))         // #AARRGGBB
            6 -> Color(AndroidColor.parseColor("#$hex"))         // #RRGGBB
            // Each digit is doubled, so "1af" becomes "#11aaff".
            3 -> Color(AndroidColor.parseColor(
                "#${hex[0].toString().repeat(2)}" +
                "${hex[1].toString().repeat(2)}" +
                "${hex[2].toString().repeat(2)}"
            ))                                                    // #RGB → #RRGGBB
            else -> null
        }
    } catch (_: Exception) {
        // parseColor throws IllegalArgumentException on non-hex characters, which is turned into
        // null here.
        null
    }
}

/**
 * Parse a hex color string to Compose Color, with fallback.
 * Handles: #RGB, #RRGGBB, #AARRGGBB formats.
 */
fun String.toColor(fallback: Color = Color.Transparent): Color =
    toColorOrNull() ?: fallback

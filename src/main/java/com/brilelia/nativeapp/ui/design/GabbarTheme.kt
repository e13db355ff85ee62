/*
 * Declares the app's dark palette, builds a Material 3 theme from it, and adds BigDecimal
 * formatters for plain numbers, money and percentages. GabbarTheme maps the palette into a dark
 * color scheme, sets rounded shapes and a type scale built by the private type helper, then makes
 * Ink the default content color for its content. The formatters do not depend on the theme and use
 * US symbols, so grouping is always a comma and the decimal mark a dot, whatever the device
 * locale.
 */
package com.brilelia.nativeapp.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.ranges.coerceAtMost
import kotlin.text.repeat

/** Brand accent. */
val Gold = Color(0xFFEDC35B)
/**
 * Serves both as the background and as the color drawn on Gold primary surfaces.
 */
val Canvas = Color(0xFF090A0B)
val Panel = Color(0xFF151617)
val Raised = Color(0xFF202122)
/**
 * Default text and icon color, both via the scheme and as LocalContentColor.
 */
val Ink = Color(0xFFF3F4F7)
val Muted = Color(0xFFB6BDC9)
val Positive = Color(0xFF70DCAB)
/**
 * Used as the scheme's error color.
 */
val Negative = Color(0xFFFF91A4)
val Hairline = Color(0xFF343842)

/** Sans-serif style with tabular figures and a line height of 1.4x the font size. */
private fun type(size: Int, weight: FontWeight = FontWeight.Normal): TextStyle =
    TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        lineHeight = (size * 1.4).sp,
    )

/**
 * The Gabbar theme: a dark, gold-accented palette, a tabular sans-serif type scale and
 * 4/6/8/12/16 dp component shapes.
 */
@Composable
fun GabbarTheme(content: @Composable () -> Unit) {
    // Roles not named here keep the defaults of darkColorScheme.
    val colors = darkColorScheme(
        primary = Gold,
        onPrimary = Canvas,
        secondary = Gold,
        secondaryContainer = Raised,
        onSecondaryContainer = Ink,
        background = Canvas,
        onBackground = Ink,
        surface = Panel,
        onSurface = Ink,
        surfaceVariant = Raised,
        onSurfaceVariant = Muted,
        error = Negative,
        outline = Hairline,
    )

    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(4.dp),
            small = RoundedCornerShape(6.dp),
            medium = RoundedCornerShape(8.dp),
            large = RoundedCornerShape(12.dp),
            extraLarge = RoundedCornerShape(16.dp),
        ),
        typography = Typography(
            headlineLarge = type(28, FontWeight.SemiBold),
            headlineMedium = type(24, FontWeight.SemiBold),
            titleLarge = type(22, FontWeight.SemiBold),
            titleMedium = type(16, FontWeight.SemiBold),
            titleSmall = type(14, FontWeight.SemiBold),
            bodyLarge = type(16),
            bodyMedium = type(14),
            bodySmall = type(12),
            labelLarge = type(14, FontWeight.Medium),
            labelMedium = type(12, FontWeight.Medium),
            labelSmall = type(11, FontWeight.Medium),
        ),
    ) {
        // Content that does not set its own color draws in Ink.
        CompositionLocalProvider(LocalContentColor provides Ink, content = content)
    }
}

/**
 * Grouped-thousands formatting with at most [maxDecimals] decimals and no trailing zeros.
 * Nonzero values below 0.00000001 keep their own scale, up to 18 decimals.
 */
fun BigDecimal.number(maxDecimals: Int = 8): String {
    // A value such as 0.000000000123 has scale 12, so it keeps 12 decimals instead of rounding to
    // 0. Scales above 18 are cut to 18.
    val scaleToUse =
        if (signum() != 0 && abs() < BigDecimal("0.00000001")) scale().coerceAtMost(18) else maxDecimals
    // Optional digits drop trailing zeros: with 8 decimals, 1234.50 prints as 1,234.5 and 2 prints
    // as 2. A maxDecimals of zero or less gives an integer-only pattern.
    val pattern = "#,##0" + if (scaleToUse > 0) "." + "#".repeat(scaleToUse) else ""
    return DecimalFormat(pattern, java.text.DecimalFormatSymbols(Locale.US)).apply {
        // Without this, DecimalFormat would round HALF_EVEN. With it, 0.123456785 at 8 decimals
        // becomes 0.12345679.
        roundingMode = RoundingMode.HALF_UP
    }.format(this)
}

/** Two-decimal money formatting with grouped thousands. */
fun BigDecimal.money(): String =
    DecimalFormat("#,##0.00", java.text.DecimalFormatSymbols(Locale.US)).format(this)

/** "+0.14%" style percent with a sign and two decimals. */
fun BigDecimal.percent(): String {
    // The value is already in percent units, so 0.14 prints as +0.14%. Zero gets a plus sign, and
    // negatives carry their own minus.
    val sign = if (signum() >= 0) "+" else ""
    // No grouping, so -1234.5 prints as -1234.50%. A tiny negative such as -0.001 rounds to 0.00
    // and prints as 0.00% with no sign.
    return sign + setScale(2, RoundingMode.HALF_UP).toPlainString() + "%"
}

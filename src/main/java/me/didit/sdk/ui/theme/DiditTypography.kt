/*
 * Holds the SDK's named text styles, each built by buildStyle from a weight, a size from the fixed
 * scale, a line-height multiplier and a letter spacing. The styles are publicly read-only, and
 * setFontFamily and resetFont replace them all together through rebuildStyles, so every style uses
 * the same currentFontFamily. DiditTheme maps them onto Material typography slots. They are
 * ordinary properties, not Compose state, so screens that are already composed keep the old font
 * until they recompose.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Typography system for the SDK UI.
 *
 * Provides named text styles built from fixed font sizes via [sp].
 *
 * The base font family defaults to `FontFamily.Default`. To apply a custom
 * font family at runtime, call [setFontFamily] which rebuilds all styles.
 */
object DiditTypography {

    // -- Font sizes -------------------------------------------------------
    val fontXS: TextUnit = 13.sp
    val fontSM: TextUnit = 15.sp
    val fontBase: TextUnit = 17.sp
    val fontMD: TextUnit = 19.sp
    val fontLG: TextUnit = 21.sp
    val fontXL: TextUnit = 23.sp
    val fontXXL: TextUnit = 27.sp
    val fontXXXL: TextUnit = 34.sp

    // -- Letter spacing ---------------------------------------------------
    private val letterSpacingTight: TextUnit = (-0.84).sp
    /**
     * Negative spacings tighten text; only largeTitle uses the tight value and only stepLabel uses
     * the positive wide value.
     */
    private val letterSpacingNormal: TextUnit = (-0.78).sp
    private val letterSpacingWide: TextUnit = 0.18.sp

    // -- Line heights (multipliers of the font size) ----------------------
    private const val lineHeightTight = 1.1f
    /**
     * Multiplied by the font size in buildStyle; for example, body at 17sp with 1.22 replaced by
     * its own 1.4 gets a 23.8sp line height.
     */
    private const val lineHeightNormal = 1.22f
    private const val lineHeightRelaxed = 1.4f
    private const val lineHeightLoose = 1.5f

    // -- Base font family -------------------------------------------------
    private var currentFontFamily: FontFamily = FontFamily.Default

    // -- Text styles ------------------------------------------------------
    var largeTitle: TextStyle = buildStyle(FontWeight.SemiBold, fontXXXL, lineHeightTight, letterSpacingTight)
        /**
         * The setter is private, so only rebuildStyles can swap a style after initialization.
         */
        private set

    var title: TextStyle = buildStyle(FontWeight.SemiBold, fontXXL, lineHeightNormal, letterSpacingNormal)
        private set

    var headline: TextStyle = buildStyle(FontWeight.SemiBold, fontLG, lineHeightNormal, letterSpacingNormal)
        private set

    var body: TextStyle = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set

    var bodyMedium: TextStyle = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        private set

    var caption: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    var smallCaption: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        private set

    var button: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        private set

    var stepLabel: TextStyle = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        private set

    var stepTitle: TextStyle = buildStyle(FontWeight.SemiBold, fontBase, lineHeightNormal, letterSpacingNormal)
        private set

    var link: TextStyle = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        private set

    /**
     * Sets a custom [FontFamily] and rebuilds all typography styles.
     *
     * Pass `null` to reset to the system default font.
     */
    fun setFontFamily(fontFamily: FontFamily?) {
        // Null falls back to FontFamily.Default, which makes setFontFamily(null) the same as
        // resetFont().
        currentFontFamily = fontFamily ?: FontFamily.Default
        // Each style captured the old family when it was built, so all of them must be rebuilt for
        // the new family to take effect.
        rebuildStyles()
    }

    /**
     * Resets to the default system font.
     */
    fun resetFont() {
        currentFontFamily = FontFamily.Default
        rebuildStyles()
    }

    /**
     * Reads currentFontFamily at call time. The initial styles are built while the object
     * initializes, in declaration order, so currentFontFamily and the size and spacing values must
     * stay declared above the style properties.
     */
    private fun buildStyle(
        weight: FontWeight,
        fontSize: TextUnit,
        lineHeightMultiplier: Float,
        letterSpacing: TextUnit
    ): TextStyle {
        // Line height is absolute, computed as fontSize.value times the multiplier: largeTitle
        // gives 34 × 1.1 = 37.4sp and title gives 27 × 1.22 = 32.94sp.
        return TextStyle(
            fontFamily = currentFontFamily,
            fontWeight = weight,
            fontSize = fontSize,
            lineHeight = (fontSize.value * lineHeightMultiplier).sp,
            letterSpacing = letterSpacing
        )
    }

    /**
     * Must repeat each initializer's arguments exactly; a style changed only in its initializer
     * would silently revert to the values here after the first font change.
     */
    private fun rebuildStyles() {
        largeTitle = buildStyle(FontWeight.SemiBold, fontXXXL, lineHeightTight, letterSpacingTight)
        title = buildStyle(FontWeight.SemiBold, fontXXL, lineHeightNormal, letterSpacingNormal)
        headline = buildStyle(FontWeight.SemiBold, fontLG, lineHeightNormal, letterSpacingNormal)
        body = buildStyle(FontWeight.Normal, fontBase, lineHeightRelaxed, letterSpacingNormal)
        bodyMedium = buildStyle(FontWeight.Medium, fontBase, lineHeightRelaxed, letterSpacingNormal)
        caption = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
        smallCaption = buildStyle(FontWeight.Medium, fontXS, lineHeightRelaxed, letterSpacingNormal)
        button = buildStyle(FontWeight.Medium, fontSM, lineHeightNormal, letterSpacingNormal)
        stepLabel = buildStyle(FontWeight.Medium, fontXS, lineHeightNormal, letterSpacingWide)
        stepTitle = buildStyle(FontWeight.SemiBold, fontBase, lineHeightNormal, letterSpacingNormal)
        link = buildStyle(FontWeight.Medium, fontSM, lineHeightRelaxed, letterSpacingNormal)
    }
}

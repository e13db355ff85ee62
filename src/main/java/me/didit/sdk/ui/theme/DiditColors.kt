package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Didit SDK color palette — all hardcoded brand colors.
 *
 * @property background Full-screen background color (#FEFEFE)
 * @property onBackground Text/icon color on background (#191919)
 * @property primary Primary accent color (#1A1A1A)
 * @property secondary Secondary accent color (#9DA1A1)
 * @property button1 Primary button background (#2667FF)
 * @property button2 Outlined button border (#F8F8F8)
 * @property buttonText1 Primary button text (#FFFFFF)
 * @property buttonText2 Outlined button text (#1A1A1A)
 * @property panel Card/container background (#2667FF)
 * @property panel10 Textfield background, outlined button bg (#191919)
 * @property onPanel1 Icon/tertiary text (#6E6E73)
 * @property onPanel2 Secondary text, titles (#F8F8F8)
 * @property pillText Instruction pill text (#111827)
 * @property gray200 Border/divider (#E5E7EB)
 * @property gray400 Subtitle text (#9CA3AF)
 * @property gray500 Tertiary text (#6B7280)
 * @property success Success state (#41D97F)
 * @property error Error state (#FF4141)
 * @property warning Warning state (#FF7426)
 */
object DiditColors {
    // Core Backgrounds
    val background: Color = Color(0xFFFEFEFE)
    /**
     * Literals are 0xAARRGGBB and every one starts with FF, so all colors are fully opaque. The
     * KDoc above repeats each hex value, so update both together.
     */
    val onBackground: Color = Color(0xFF191919)

    // Brand Colors
    val primary: Color = Color(0xFF1A1A1A)
    val secondary: Color = Color(0xFF9DA1A1)

    // Primary Button States
    val button1: Color = Color(0xFF2667FF)       // Button background
    /**
     * button2 and onPanel2 share F8F8F8 but are separate constants, so editing one leaves the
     * other unchanged.
     */
    val button2: Color = Color(0xFFF8F8F8)       // Button border/outline
    val buttonText1: Color = Color(0xFFFFFFFF)   // Button label text (white)
    val buttonText2: Color = Color(0xFF1A1A1A)   // Outlined button text

    // Panels & Cards (Background Variations)
    val panel: Color = Color(0xFF2667FF)           // Cards, modals, containers
    /**
     * panel repeats button1's value and panel10 repeats onBackground's. Each is its own constant,
     * so changing one does not change its twin.
     */
    val panel10: Color = Color(0xFF191919)          // Textfields, outlined buttons

    // Text Shade Panels
    val onPanel1: Color = Color(0xFF6E6E73)         // Icons, tertiary text
    val onPanel2: Color = Color(0xFFF8F8F8)         // Secondary text, titles

    // Instruction Pill
    val pillText: Color = Color(0xFF111827)          // Instruction pill text

    // Border & Text Colors
    val gray200: Color = Color(0xFFE5E7EB)          // Borders, dividers
    val gray400: Color = Color(0xFF9CA3AF)           // Subtitles, inactive
    val gray500: Color = Color(0xFF6B7280)           // Tertiary text

    // Semantic Colors
    val success: Color = Color(0xFF41D97F)
    val error: Color = Color(0xFFFF4141)
    val warning: Color = Color(0xFFFF7426)
}

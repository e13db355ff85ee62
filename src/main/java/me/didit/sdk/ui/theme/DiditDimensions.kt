/*
 * Holds fixed Dp size tokens for spacing, corner radii, buttons, progress bars, logos, icons,
 * cards, document rows, the face circle and the capture button, plus a document frame aspect
 * ratio. Every value is a read-only property of one shared object, so a change here reaches every
 * place that reads it.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dimension tokens for the Didit UI.
 */
object DiditDimensions {
    // ── Spacing ─────────────────────────────────────────────
    val spacingXXS: Dp = 2.dp
    /**
     * The spacing steps run 2, 4, 8, 12, 16, 24, 32, 48 dp.
     */
    val spacingXS: Dp = 4.dp
    val spacingSM: Dp = 8.dp
    val spacingMD: Dp = 12.dp
    val spacingLG: Dp = 16.dp
    val spacingXL: Dp = 24.dp
    val spacingXXL: Dp = 32.dp
    val spacingXXXL: Dp = 48.dp

    // ── Border Radius ───────────────────────────────────────
    val radiusSmall: Dp = 8.dp
    val radiusButton: Dp = 12.dp
    val radiusMedium: Dp = 16.dp
    val radiusLarge: Dp = 20.dp
    val radiusExtraLarge: Dp = 24.dp
    val radiusPanel: Dp = 10.dp
    /**
     * At 9999 dp this exceeds half the size of any component, so Compose rounded shapes clamp it
     * to fully round ends.
     */
    val radiusFull: Dp = 9999.dp

    // ── Button ─────────────────────────────────────────────
    val buttonHeight: Dp = 44.dp
    /**
     * The 36 dp minimum and 48 dp maximum bracket the 44 dp default height.
     */
    val buttonHeightMin: Dp = 36.dp
    val buttonHeightMax: Dp = 48.dp
    val buttonPaddingHorizontal: Dp = 24.dp
    val buttonIconSize: Dp = 24.dp

    // ── Progress Bar ──────────────────────────────────────
    val progressBarWidth: Dp = 8.dp
    val progressBarHeight: Dp = 200.dp
    val horizontalProgressBarHeight: Dp = 4.dp

    // ── Logo ──────────────────────────────────────────────
    val logoHeight: Dp = 24.dp
    /**
     * By value, logoHeightSmall (26) is above logoHeight (24).
     */
    val logoHeightSmall: Dp = 26.dp
    val logoHeightMax: Dp = 41.dp
    val logoHeightLarge: Dp = 32.dp

    // ── Icons ─────────────────────────────────────────────
    val iconSmall: Dp = 16.dp
    val iconMedium: Dp = 20.dp
    val iconLarge: Dp = 24.dp
    val iconExtraLarge: Dp = 32.dp
    val iconHuge: Dp = 48.dp

    // ── Card ──────────────────────────────────────────────
    val cardMaxWidth: Dp = 586.dp
    val cardMaxHeight: Dp = 750.dp
    val cardPadding: Dp = 24.dp
    val cardPaddingLarge: Dp = 32.dp

    // ── Document Row ──────────────────────────────────────
    val documentCardHeight: Dp = 64.dp
    val documentIconSize: Dp = 40.dp

    // ── Face ──────────────────────────────────────────────
    val faceCircleDiameter: Dp = 280.dp

    // ── Capture Button ────────────────────────────────────
    val captureButtonSize: Dp = 72.dp

    // ── Document Frame Aspect Ratio ───────────────────────
    // Standard ID card aspect ratio: 85.6mm × 54.0mm (ISO/IEC 7810 ID-1)
    const val documentFrameAspectRatio: Float = 1.586f
}

/*
 * Holds the SDK's current theme as Compose snapshot state, so any composable that reads a property
 * recomposes when it changes. applyWhiteLabel maps each WhiteLabelConfig field onto a property,
 * and reset restores the defaults; a null config routes to reset. The setters are private, so
 * these two methods are the only writers. The computed colors keep no state of their own and are
 * derived from stored properties on each read.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.WhiteLabelConfig

/**
 * Manages the dynamic theme based on WhiteLabelConfig.
 */
object ThemeManager {
    // ── Dynamic Colors ──────────────────────────────────────────────
    var background by mutableStateOf(DiditColors.background)
        /**
         * The stored background is always opaque, because applyWhiteLabel passes it through
         * opaquePageBackground. SyncSystemBarIconAppearance reads it to choose the system bar icon
         * color from its luminance.
         */
        private set

    var onBackground by mutableStateOf(DiditColors.onBackground)
        private set

    var primary by mutableStateOf(DiditColors.primary)
        private set

    var secondary by mutableStateOf(DiditColors.secondary)
        private set

    var button1 by mutableStateOf(DiditColors.button1)
        private set

    var button2 by mutableStateOf(DiditColors.button2)
        private set

    var buttonText1 by mutableStateOf(DiditColors.buttonText1)
        private set

    var buttonText2 by mutableStateOf(DiditColors.buttonText2)
        private set

    var panel by mutableStateOf(DiditColors.panel)
        private set

    var panel10 by mutableStateOf(DiditColors.panel10)
        private set

    var onPanel1 by mutableStateOf(DiditColors.onPanel1)
        private set

    var onPanel2 by mutableStateOf(DiditColors.onPanel2)
        private set

    var pillText by mutableStateOf(DiditColors.pillText)
        private set

    // ── Computed Colors ─────────────────────────────────────────────
    val surface1: Color get() = onPanel1
    /**
     * surface1 and surface2 return onPanel1 and onPanel2, so they follow any change to those two
     * colors without a setter of their own.
     */
    val surface2: Color get() = onPanel2
    /**
     * Computed on each read as pillText at half opacity: opaque black becomes black at alpha 0.5.
     */
    val placeholder: Color get() = pillText.copy(alpha = 0.5f)

    // ── Dynamic Dimensions ──────────────────────────────────────────
    var radiusButton by mutableStateOf(DiditDimensions.radiusButton)
        /**
         * The config's raw number is taken as dp with no fallback or clamping, unlike the colors.
         */
        private set

    var radiusPanel by mutableStateOf(DiditDimensions.radiusPanel)
        private set

    // ── White Label Properties ──────────────────────────────────────
    var appName by mutableStateOf<String?>(null)
        private set

    var logoUrl by mutableStateOf<String?>(null)
        private set

    var privacyPolicyUrl by mutableStateOf<String?>(null)
        private set

    var skipWelcomeScreen by mutableStateOf(false)
        private set

    var hideProgressBar by mutableStateOf(false)
        private set

    /** Font family from white-label settings. Defaults to "Inter". */
    var fontFamily by mutableStateOf("Inter")
        private set

    /**
     * Applies white label configuration to all dynamic theme properties.
     * Colors fall back to the default palette when the config value can't be used;
     * a null config resets everything to defaults.
     */
    fun applyWhiteLabel(config: WhiteLabelConfig?) {
        if (config == null) {
            reset()
            return
        }

        // Only the background is flattened to opaque; every other color keeps whatever alpha the
        // config gives it.
        background = opaquePageBackground(config.colorBackground.toColor(DiditColors.background))
        onBackground = config.colorOnBackground.toColor(DiditColors.onBackground)
        primary = config.colorPrimary.toColor(DiditColors.primary)
        secondary = config.colorSecondary.toColor(DiditColors.secondary)
        button1 = config.colorButton1.toColor(DiditColors.button1)
        button2 = config.colorButton2.toColor(DiditColors.button2)
        buttonText1 = config.colorButtonText1.toColor(DiditColors.buttonText1)
        buttonText2 = config.colorButtonText2.toColor(DiditColors.buttonText2)
        panel = config.colorPanel.toColor(DiditColors.panel)
        panel10 = config.colorPanel10.toColor(DiditColors.panel10)
        onPanel1 = config.colorOnPanel1.toColor(DiditColors.onPanel1)
        onPanel2 = config.colorOnPanel2.toColor(DiditColors.onPanel2)
        pillText = config.colorPillText.toColor(DiditColors.pillText)

        radiusButton = config.borderRadiusButtons.dp
        radiusPanel = config.borderRadiusPanel.dp

        appName = config.appName
        logoUrl = config.logoUrl
        privacyPolicyUrl = config.privacyPolicyUrl
        skipWelcomeScreen = config.skipWelcomeScreen
        hideProgressBar = config.hideProgressBar
        // The font family is copied from the config without a fallback; only reset brings back
        // "Inter".
        fontFamily = config.fontFamily
    }

    /** Resets all properties to their default values. */
    fun reset() {
        // These values must match the initial values declared above. A property added to the
        // object also needs a line here and in applyWhiteLabel, or it will keep a stale value
        // after reset.
        background = DiditColors.background
        onBackground = DiditColors.onBackground
        primary = DiditColors.primary
        secondary = DiditColors.secondary
        button1 = DiditColors.button1
        button2 = DiditColors.button2
        buttonText1 = DiditColors.buttonText1
        buttonText2 = DiditColors.buttonText2
        panel = DiditColors.panel
        panel10 = DiditColors.panel10
        onPanel1 = DiditColors.onPanel1
        onPanel2 = DiditColors.onPanel2
        pillText = DiditColors.pillText
        radiusButton = DiditDimensions.radiusButton
        radiusPanel = DiditDimensions.radiusPanel
        appName = null
        logoUrl = null
        privacyPolicyUrl = null
        skipWelcomeScreen = false
        hideProgressBar = false
        fontFamily = "Inter"
    }
}

/**
 * Makes a translucent color opaque by blending it over white.
 */
private fun opaquePageBackground(color: Color): Color {
    // A color at full alpha is returned unchanged.
    if (color.alpha >= 1f) return color
    // Each channel is computed as c·a + (1 − a), which blends the color over white. For example,
    // red (1, 0, 0) at alpha 0.25 becomes (1, 0.75, 0.75), a pale pink.
    val a = color.alpha
    return Color(
        red = color.red * a + (1f - a),
        green = color.green * a + (1f - a),
        blue = color.blue * a + (1f - a),
        alpha = 1f,
    )
}

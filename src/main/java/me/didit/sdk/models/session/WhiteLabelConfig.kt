/*
 * Turns a raw white-label customization, whose fields may each be missing, into a fully populated
 * branding config, and can also build one made only of fallback values. Both `from` and `default`
 * read the same private constants, so a branding field left unset in the raw data gets the same
 * colour, font or radius as in the default config. Fields with no fallback, such as URLs, callback
 * seconds and copy overrides, stay nullable and are copied through unchanged.
 */
package me.didit.sdk.models.session

/**
 * White-label branding configuration.
 */
data class WhiteLabelConfig(
    val borderRadiusButtons: Int,
    val borderRadiusPanel: Int,
    val colorBackground: String,
    val colorButtonText1: String,
    val colorButtonText2: String,
    val colorOnBackground: String,
    val colorOnPanel1: String,
    val colorOnPanel2: String,
    val colorPanel: String,
    val colorPanel10: String,
    val colorPrimary: String,
    val colorSecondary: String,
    val colorButton1: String,
    val colorButton2: String,
    val colorPillText: String,
    val fontFamily: String,
    val fontUrl: String?,
    val fontWeights: List<String>,
    val isActive: Boolean,
    val logoUrl: String?,
    val favicon: String?,
    val appName: String?,
    val privacyPolicyUrl: String?,
    val callbackSeconds: Int?,
    val skipWelcomeScreen: Boolean,
    val disableLoginWithDidit: Boolean?,
    val hideProgressBar: Boolean,
    val copyOverrides: Map<String, Map<String, String>>?,
    val completionDisplayMode: CompletionDisplayMode,
) {
    /**
     * The `DEFAULT_*` constants are shared by `from` and `default`, so editing one changes both
     * the per-field fallback and the all-default config at once.
     */
    companion object {
        // Fallback values used when the raw customization omits a field.
        private const val DEFAULT_COLOR_BACKGROUND = "#fefefe"
        private const val DEFAULT_COLOR_BUTTON_1 = "#2667ff"
        private const val DEFAULT_COLOR_BUTTON_2 = "#f8f8f8"
        private const val DEFAULT_COLOR_BUTTON_TEXT_1 = "#ffffff"
        private const val DEFAULT_COLOR_BUTTON_TEXT_2 = "#1a1a1a"
        private const val DEFAULT_COLOR_ON_BACKGROUND = "#191919"
        private const val DEFAULT_COLOR_ON_PANEL_1 = "#6e6e73"
        private const val DEFAULT_COLOR_ON_PANEL_2 = "#f8f8f8"
        /**
         * The panel default repeats the value of `DEFAULT_COLOR_BUTTON_1`, and
         * `DEFAULT_COLOR_PANEL_10` repeats `DEFAULT_COLOR_ON_BACKGROUND`. They are kept as
         * separate constants, so changing one of them leaves its twin as it is.
         */
        private const val DEFAULT_COLOR_PANEL = "#2667ff"
        private const val DEFAULT_COLOR_PANEL_10 = "#191919"
        private const val DEFAULT_COLOR_PRIMARY = "#1a1a1a"
        private const val DEFAULT_COLOR_SECONDARY = "#9da1a1"
        private const val DEFAULT_COLOR_PILL_TEXT = "#111827"
        private const val DEFAULT_FONT_FAMILY = "Inter"
        /**
         * The radii are plain integers with no unit given here, and neither path checks them, so a
         * negative raw value is passed through unchanged.
         */
        private const val DEFAULT_BORDER_RADIUS_BUTTONS = 12
        private const val DEFAULT_BORDER_RADIUS_PANEL = 10

        /**
         * Each field falls back on its own. For example, a raw value that sets only `colorPrimary`
         * yields that colour together with every other default. `fontWeights` becomes an empty
         * list, and the three boolean flags become false. `appName` takes `appPublicName` first
         * and only then `appName`: with `appPublicName` null and `appName` set to "X", the result
         * is "X". `disableLoginWithDidit` has no fallback, so it can still be null.
         */
        fun from(raw: WhiteLabelCustomizationRaw?): WhiteLabelConfig? {
            // A missing customization gives null rather than a default config, so callers that
            // need a non-null config must fall back to `default()` themselves.
            if (raw == null) return null
            // Some targets read raw fields under other names; for example, `logoUrl` comes from
            // `logoRectangular`.
            return WhiteLabelConfig(
                borderRadiusButtons = raw.borderRadiusButtons ?: DEFAULT_BORDER_RADIUS_BUTTONS,
                borderRadiusPanel = raw.borderRadiusPanel ?: DEFAULT_BORDER_RADIUS_PANEL,
                colorBackground = raw.colorBackground ?: DEFAULT_COLOR_BACKGROUND,
                colorButtonText1 = raw.colorButtonText1 ?: DEFAULT_COLOR_BUTTON_TEXT_1,
                colorButtonText2 = raw.colorButtonText2 ?: DEFAULT_COLOR_BUTTON_TEXT_2,
                colorOnBackground = raw.colorOnBackground ?: DEFAULT_COLOR_ON_BACKGROUND,
                colorOnPanel1 = raw.colorOnPanel1 ?: DEFAULT_COLOR_ON_PANEL_1,
                colorOnPanel2 = raw.colorOnPanel2 ?: DEFAULT_COLOR_ON_PANEL_2,
                colorPanel = raw.colorPanel ?: DEFAULT_COLOR_PANEL,
                colorPanel10 = raw.colorPanel10 ?: DEFAULT_COLOR_PANEL_10,
                colorPrimary = raw.colorPrimary ?: DEFAULT_COLOR_PRIMARY,
                colorSecondary = raw.colorSecondary ?: DEFAULT_COLOR_SECONDARY,
                colorButton1 = raw.colorButton1 ?: DEFAULT_COLOR_BUTTON_1,
                colorButton2 = raw.colorButton2 ?: DEFAULT_COLOR_BUTTON_2,
                colorPillText = raw.colorPillText ?: DEFAULT_COLOR_PILL_TEXT,
                fontFamily = raw.fontFamily ?: DEFAULT_FONT_FAMILY,
                fontUrl = raw.fontUrl,
                fontWeights = raw.fontWeights ?: emptyList(),
                isActive = raw.isActive ?: false,
                logoUrl = raw.logoRectangular,
                favicon = raw.favicon,
                appName = raw.appPublicName ?: raw.appName,
                privacyPolicyUrl = raw.privacyPolicyUrl,
                callbackSeconds = raw.callbackSeconds,
                skipWelcomeScreen = raw.skipWelcomeScreen ?: false,
                disableLoginWithDidit = raw.disableLoginWithDidit,
                hideProgressBar = raw.hideProgressBar ?: false,
                copyOverrides = raw.copyOverrides,
                completionDisplayMode = CompletionDisplayMode.from(raw.completionDisplayMode),
            )
        }

        /** Creates a WhiteLabelConfig with all default values. */
        fun default(): WhiteLabelConfig {
            // Every defaulted field uses the same constants as `from`, and every nullable field is
            // null. `completionDisplayMode` is set directly to `DECISION` rather than through
            // `CompletionDisplayMode.from`, so the two paths agree on it only if that mapping also
            // gives `DECISION` for a missing value.
            return WhiteLabelConfig(
                borderRadiusButtons = DEFAULT_BORDER_RADIUS_BUTTONS,
                borderRadiusPanel = DEFAULT_BORDER_RADIUS_PANEL,
                colorBackground = DEFAULT_COLOR_BACKGROUND,
                colorButtonText1 = DEFAULT_COLOR_BUTTON_TEXT_1,
                colorButtonText2 = DEFAULT_COLOR_BUTTON_TEXT_2,
                colorOnBackground = DEFAULT_COLOR_ON_BACKGROUND,
                colorOnPanel1 = DEFAULT_COLOR_ON_PANEL_1,
                colorOnPanel2 = DEFAULT_COLOR_ON_PANEL_2,
                colorPanel = DEFAULT_COLOR_PANEL,
                colorPanel10 = DEFAULT_COLOR_PANEL_10,
                colorPrimary = DEFAULT_COLOR_PRIMARY,
                colorSecondary = DEFAULT_COLOR_SECONDARY,
                colorButton1 = DEFAULT_COLOR_BUTTON_1,
                colorButton2 = DEFAULT_COLOR_BUTTON_2,
                colorPillText = DEFAULT_COLOR_PILL_TEXT,
                fontFamily = DEFAULT_FONT_FAMILY,
                fontUrl = null,
                fontWeights = emptyList(),
                isActive = false,
                logoUrl = null,
                favicon = null,
                appName = null,
                privacyPolicyUrl = null,
                callbackSeconds = null,
                skipWelcomeScreen = false,
                disableLoginWithDidit = null,
                hideProgressBar = false,
                copyOverrides = null,
                completionDisplayMode = CompletionDisplayMode.DECISION,
            )
        }
    }
}

/*
 * Builds the Material 3 theme for SDK screens: ThemeManager colors fill almost every color role
 * while DiditColors supplies the error roles, DiditTypography styles fill the Material type slots,
 * and the layout direction follows the configured language or, when no configuration is set, the
 * device locale. Content is composed inside MaterialTheme and then inside a layout-direction
 * provider. DiditTypography styles are ordinary properties, so a font change reaches this theme
 * only when DiditTheme itself recomposes.
 */
package me.didit.sdk.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Material 3 theme wrapper for the entire DiditSdk UI tree.
 *
 * Applies the [ColorScheme] derived from [ThemeManager], the [Typography] from
 * [DiditTypography], and sets [LocalLayoutDirection] based on the configured
 * [me.didit.sdk.Configuration.languageLocale].
 */
@Composable
fun DiditTheme(content: @Composable () -> Unit) {
    // Color scheme from ThemeManager
    val colorScheme = lightColorScheme(
        primary = ThemeManager.button1,
        onPrimary = ThemeManager.buttonText1,
        primaryContainer = ThemeManager.button1.copy(alpha = 0.15f),
        onPrimaryContainer = ThemeManager.button1,
        secondary = ThemeManager.button2,
        onSecondary = ThemeManager.buttonText2,
        secondaryContainer = ThemeManager.button2,
        onSecondaryContainer = ThemeManager.buttonText2,
        tertiary = ThemeManager.button1,
        onTertiary = ThemeManager.buttonText1,
        tertiaryContainer = ThemeManager.surface2,
        onTertiaryContainer = ThemeManager.onBackground,
        background = ThemeManager.background,
        onBackground = ThemeManager.onBackground,
        surface = ThemeManager.background,
        onSurface = ThemeManager.onBackground,
        surfaceVariant = ThemeManager.surface2,
        onSurfaceVariant = ThemeManager.onBackground,
        surfaceTint = ThemeManager.background,
        outline = ThemeManager.secondary,
        outlineVariant = ThemeManager.surface2,
        error = DiditColors.error,
        onError = DiditColors.buttonText1,
        errorContainer = DiditColors.error.copy(alpha = 0.1f),
        onErrorContainer = DiditColors.error,
        scrim = ThemeManager.onBackground.copy(alpha = 0.32f),
        inverseSurface = ThemeManager.onBackground,
        inverseOnSurface = ThemeManager.background,
        inversePrimary = ThemeManager.buttonText1,
        surfaceBright = ThemeManager.background,
        surfaceDim = ThemeManager.surface2,
        surfaceContainer = ThemeManager.background,
        surfaceContainerHigh = ThemeManager.background,
        surfaceContainerHighest = ThemeManager.surface2,
        surfaceContainerLow = ThemeManager.background,
        surfaceContainerLowest = ThemeManager.background
    )

    // Typography from DiditTypography
    val typography = Typography(
        displayLarge = DiditTypography.largeTitle,
        displayMedium = DiditTypography.title,
        displaySmall = DiditTypography.headline,
        headlineLarge = DiditTypography.title,
        headlineMedium = DiditTypography.headline,
        headlineSmall = DiditTypography.bodyMedium,
        titleLarge = DiditTypography.title,
        titleMedium = DiditTypography.headline,
        titleSmall = DiditTypography.stepTitle,
        bodyLarge = DiditTypography.body,
        bodyMedium = DiditTypography.caption,
        bodySmall = DiditTypography.smallCaption,
        labelLarge = DiditTypography.button,
        labelMedium = DiditTypography.stepLabel,
        labelSmall = DiditTypography.smallCaption
    )

    // Layout direction from configuration language locale
    val languageLocale = DiditSdk.configuration?.languageLocale
        ?: SupportedLanguage.fromDeviceLocale()
    // A right-to-left language switches the whole subtree to Rtl; every other language gets Ltr,
    // including the device-locale fallback used when DiditSdk.configuration is null.
    val layoutDirection = if (languageLocale.isRtl()) {
        LayoutDirection.Rtl
    } else {
        LayoutDirection.Ltr
    }

    // MaterialTheme wraps the direction provider, so all content reads these colors and text
    // styles through MaterialTheme.colorScheme and MaterialTheme.typography.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography
    ) {
        // Overrides whatever direction the host app provides, so SDK screens follow the SDK
        // language rather than the host's layout direction.
        CompositionLocalProvider(
            LocalLayoutDirection provides layoutDirection
        ) {
            // Content is composed last, inside both providers, so every composable in it sees the
            // theme and the chosen direction.
            content()
        }
    }
}

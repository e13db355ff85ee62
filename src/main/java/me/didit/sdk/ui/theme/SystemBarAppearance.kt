package me.didit.sdk.ui.theme

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.compose.ui.graphics.toArgb

/** Marks a screen as a camera capture that needs WHITE status bar icons. */
@Composable
fun CameraSystemBarOverride(isActive: Boolean) {
    // Keyed on isActive, so a flip disposes the old effect first. onDispose keeps the old value,
    // so each cameraScreenAppeared call is matched by one cameraScreenDisappeared.
    DisposableEffect(isActive) {
        if (isActive) StatusBarAppearanceState.cameraScreenAppeared()
        onDispose {
            if (isActive) StatusBarAppearanceState.cameraScreenDisappeared()
        }
    }
}

/**
 * Keeps system bar icon appearance aligned with SDK content behind the status bar.
 *
 * Decision order:
 * 1. An active camera screen always wins: force light icons over camera preview.
 * 2. A dark themed app background also uses light system-bar icons.
 * 3. A light themed app background keeps dark icons.
 */
@Composable
fun SyncSystemBarIconAppearance(window: Window) {
    val background = ThemeManager.background
    // Example: a black background has luminance 0, below 0.179, so icons are light. White has
    // luminance 1, so icons are dark.
    val showsLightSystemBarIcons =
        StatusBarAppearanceState.forcesLightSystemBarIcons ||
            ColorUtils.calculateLuminance(background.toArgb()) < 0.179

    SideEffect {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val useDarkIcons = !showsLightSystemBarIcons
        // A light bar appearance means dark icons, hence the inversion.
        controller.isAppearanceLightStatusBars = useDarkIcons
        controller.isAppearanceLightNavigationBars = useDarkIcons
    }
}

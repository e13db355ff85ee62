/*
 * Counts visible camera screens as Compose state, so readers recompose when it changes. Light
 * system bar icons are forced while the count is above zero, and disappearing clamps the count at
 * zero.
 */
package me.didit.sdk.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object StatusBarAppearanceState {
    var activeCameraScreens by mutableStateOf(0)
        private set

    val forcesLightSystemBarIcons: Boolean
        get() = activeCameraScreens > 0

    fun cameraScreenAppeared() {
        activeCameraScreens += 1
    }

    fun cameraScreenDisappeared() {
        activeCameraScreens = (activeCameraScreens - 1).coerceAtLeast(0)
    }
}

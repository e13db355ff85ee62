package me.didit.sdk.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Registers a pointer input handler with empty taps to block touch propagation
 * to composables behind this one.
 */
fun Modifier.blockTouchesBehind(): Modifier {
    // Key Unit: the gesture block is set up once and never restarted.
    return this.pointerInput(Unit) {
        detectTapGestures(onTap = {})
    }
}

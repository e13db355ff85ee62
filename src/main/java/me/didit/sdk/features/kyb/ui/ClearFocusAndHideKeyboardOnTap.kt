package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Tap handler for the screen background: drops focus and hides the soft keyboard.
 */
internal class ClearFocusAndHideKeyboardOnTap(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    /**
     * The tap position is ignored, so every background tap acts the same. A null controller only
     * skips hiding.
     */
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

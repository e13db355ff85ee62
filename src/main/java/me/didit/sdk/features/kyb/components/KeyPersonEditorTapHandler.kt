/*
 * Tap callback that ignores the tap position, clears focus and hides the software keyboard.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

private class KeyPersonEditorTapHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        // The keyboard controller may be null, in which case only focus is cleared.
        keyboardController?.hide()
    }
}

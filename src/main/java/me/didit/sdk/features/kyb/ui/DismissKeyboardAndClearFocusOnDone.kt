/*
 * No-argument callback that hides the soft keyboard and then clears the current focus.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class DismissKeyboardAndClearFocusOnDone(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : () -> Unit {
    override fun invoke() {
        // A null controller skips only the hiding; focus is still cleared.
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}

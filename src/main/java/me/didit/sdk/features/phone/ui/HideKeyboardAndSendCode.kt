/*
 * Keyboard action handler that first hides the software keyboard, if a controller exists. It calls
 * sendCode only when the coordinator reports a valid phone number; otherwise the action just
 * closes the keyboard.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import me.didit.sdk.features.phone.PhoneCoordinator

internal class HideKeyboardAndSendCode(
    private val keyboardController: SoftwareKeyboardController?,
    private val coordinator: PhoneCoordinator,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        keyboardController?.hide()
        if (coordinator.isValidPhone()) {
            coordinator.sendCode()
        }
    }
}

/*
 * Text-field change callback that writes each new value straight into the password state, without
 * trimming or validation.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Updates the password field value. */
internal class PasswordChangeAction(
    private val passwordFieldValue: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        passwordFieldValue.value = it
    }
}

/*
 * Closes the password dialog and empties the typed password, without touching any pending file
 * state.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class CancelPasswordAction(
    private val showPasswordDialog: MutableState<Boolean>,
    private val passwordText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}

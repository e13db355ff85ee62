/*
 * Copies each new text value into the password state, replacing what was there.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState

internal class PasswordTextChangeAction(
    private val passwordText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        passwordText.value = text
    }
}

/*
 * A callable that clears the shared validation-error flag, hiding the message.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

internal class HideValidationErrorAction(private val showValidationError: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        showValidationError.value = false
    }
}

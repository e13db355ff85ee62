/*
 * Dismisses the validation error by setting its shared state flag to false.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

internal class ValidationErrorDismissAction(
    private val showValidationError: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showValidationError.value = false
    }
}

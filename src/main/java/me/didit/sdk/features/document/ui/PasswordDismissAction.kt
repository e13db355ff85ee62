/*
 * Cancel callback for the PDF password modal. It hides the modal and returns each related state to
 * its idle value.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Closes the PDF password modal and resets the pending password state. */
internal class PasswordDismissAction(
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val passwordFieldValue: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPdfPasswordModal.value = false
        // With the pending bytes and password set to null, a later unlock finds no PDF to select,
        // and a later upload gets a null password.
        pendingPdfData.value = null
        pendingPdfPassword.value = null
        // Clearing the error flag makes the next password submit take the unlock path rather than
        // the retry path.
        isApiPasswordError.value = false
        passwordFieldValue.value = ""
    }
}

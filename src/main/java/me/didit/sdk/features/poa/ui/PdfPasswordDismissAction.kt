/*
 * Cancels the PDF password prompt by closing the modal and discarding the pending bytes, any
 * stored password, the server-rejection flag and the typed text, so the next prompt starts empty.
 */
package me.didit.sdk.features.poa.ui

internal class PdfPasswordDismissAction(
    private val showPdfPasswordModal: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingPdfData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>,
    private val isApiPasswordError: androidx.compose.runtime.MutableState<Boolean>,
    private val passwordFieldValue: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPdfPasswordModal.value = false
        pendingPdfData.value = null
        pendingPdfPassword.value = null
        isApiPasswordError.value = false
        passwordFieldValue.value = ""
    }
}

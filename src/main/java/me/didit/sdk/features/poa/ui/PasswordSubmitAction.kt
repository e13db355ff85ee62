/*
 * Submits a typed PDF password in one of two modes, chosen by isApiPasswordError. After a server
 * rejection it closes the modal and retries the upload in a coroutine. Otherwise it moves the
 * pending PDF bytes into the selection together with the password, to be sent later by
 * SubmitUploadAction. Both modes close the modal and clear the field.
 */
package me.didit.sdk.features.poa.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class PasswordSubmitAction(
    private val scope: CoroutineScope,
    private val passwordFieldValue: androidx.compose.runtime.MutableState<String>,
    private val isApiPasswordError: androidx.compose.runtime.MutableState<Boolean>,
    private val showPdfPasswordModal: androidx.compose.runtime.MutableState<Boolean>,
    private val uploadManager: PoaUploadManager,
    private val pendingPdfData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val selectedImageData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedMimeType: androidx.compose.runtime.MutableState<String?>,
    private val selectedFileType: androidx.compose.runtime.MutableState<FileTypeCategory>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val pwd = passwordFieldValue.value
        // An empty field does nothing: the modal stays open and no state changes.
        if (pwd.isNotEmpty()) {
            val isServerRejection = isApiPasswordError.value
            if (isServerRejection) {
                // The server rejected the previous password: retry the upload with the new one
                isApiPasswordError.value = false
                showPdfPasswordModal.value = false
                passwordFieldValue.value = ""

                // pwd was read before the field was cleared, so the coroutine still sends the
                // typed value, e.g. "abc", even though the field is now "".
                scope.launch {
                    uploadManager.retryWithPassword(pwd)
                }
            } else {
                showPdfPasswordModal.value = false
                val pendingData = pendingPdfData.value
                // With no pending bytes, only the modal and the field are cleared, and
                // pendingPdfPassword keeps its old value.
                if (pendingData != null) {
                    // The selection becomes a PDF with no bitmap preview, so any previously chosen
                    // image is dropped.
                    selectedImage.value = null
                    selectedImageData.value = pendingData
                    selectedMimeType.value = "application/pdf"
                    selectedFileType.value = FileTypeCategory.PDF
                    pendingPdfPassword.value = pwd
                    // Clearing the pending bytes means a repeat submit only closes the modal and
                    // clears the field.
                    pendingPdfData.value = null
                }
                passwordFieldValue.value = ""
            }
        }
    }
}

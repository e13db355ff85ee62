/*
 * Submit callback for the PDF password modal. It reads the typed password and, if the password is
 * not empty, either retries an upload through the upload manager in a coroutine, or makes the
 * pending PDF bytes the current selection and stores the password for SubmitUploadAction to send
 * later.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Submits the PDF password: retries the upload after an API password error, otherwise unlocks the pending PDF. */
internal class PasswordSubmitAction(
    private val scope: CoroutineScope,
    private val passwordFieldValue: MutableState<String>,
    private val isApiPasswordError: MutableState<Boolean>,
    private val showPdfPasswordModal: MutableState<Boolean>,
    private val uploadManager: DocumentUploadManager,
    private val pendingPdfData: MutableState<ByteArray?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The password is read once into a local, so the coroutine still gets it after the field
        // is cleared below.
        val password = passwordFieldValue.value
        // An empty field is ignored: the modal stays open and no state changes.
        if (password.isNotEmpty()) {
            // When the error flag is true, the password goes to uploadManager.retryWithPassword.
            // When it is false, the pending PDF is unlocked locally.
            if (isApiPasswordError.value) {
                isApiPasswordError.value = false
                showPdfPasswordModal.value = false
                passwordFieldValue.value = ""
                scope.launch { uploadManager.retryWithPassword(password) }
            } else {
                showPdfPasswordModal.value = false
                // If no PDF is pending, nothing is selected, but the modal still closes and the
                // field is still cleared.
                pendingPdfData.value?.let { pdf ->
                    selectedImage.value = null
                    selectedImageData.value = pdf
                    selectedMimeType.value = "application/pdf"
                    selectedFileType.value = FileTypeCategory.PDF
                    // The password is kept for the coming upload. The pending bytes are then set
                    // to null, so a second submit cannot apply them again.
                    pendingPdfPassword.value = password
                    pendingPdfData.value = null
                }
                passwordFieldValue.value = ""
            }
        }
    }
}

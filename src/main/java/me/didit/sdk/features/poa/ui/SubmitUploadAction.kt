/*
 * Starts an upload from the current selection: it copies the country and document type into the
 * upload manager, takes the one-shot PDF password and runs uploadDocument in a coroutine.
 */
package me.didit.sdk.features.poa.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.models.session.POADocumentType

internal class SubmitUploadAction(
    private val uploadManager: PoaUploadManager,
    private val scope: CoroutineScope,
    private val selectedImageData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedMimeType: androidx.compose.runtime.MutableState<String?>,
    private val selectedCountryCode: androidx.compose.runtime.State<String>,
    private val selectedDocumentType: androidx.compose.runtime.State<POADocumentType>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        val data = selectedImageData.value
        val mim = selectedMimeType.value
        // Both the bytes and the MIME type are required; if either is null, the call does nothing.
        if (data != null && mim != null) {
            // These are set before launch, so the manager already holds them by the time
            // uploadDocument runs.
            uploadManager.selectedCountryCode = selectedCountryCode.value
            uploadManager.selectedDocumentType = selectedDocumentType.value

            // The pending PDF password is consumed by this upload
            val password = pendingPdfPassword.value
            // Cleared before the coroutine starts, so a repeated submit of the same file uploads
            // with a null password.
            pendingPdfPassword.value = null

            scope.launch {
                uploadManager.uploadDocument(data, mim, password)
            }
        }
    }
}

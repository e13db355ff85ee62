/*
 * Submit callback that uploads the chosen file for one document side. It needs the bytes, MIME
 * type, document type and country code. Non-PDF files are reported to EventService along with a
 * hash from EventService.sha256Hash. Any stored PDF password is taken and cleared, and
 * uploadManager.uploadDocument is then launched in the given scope.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

/** Uploads the selected document; non-PDF files are also reported to the event service. */
internal class SubmitUploadAction(
    private val selectedDocumentType: DocumentType?,
    private val selectedCountry: Country?,
    private val side: DocumentUploadSide,
    private val scope: CoroutineScope,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val pendingPdfPassword: MutableState<String?>,
    private val uploadManager: DocumentUploadManager
) : () -> Unit {
    override fun invoke() {
        val data = selectedImageData.value
        val mime = selectedMimeType.value
        val dt = selectedDocumentType
        val cc = selectedCountry?.code

        // If any of the four values is missing, the call does nothing. For example, a null
        // selectedCountry gives a null cc, so nothing is sent.
        if (data != null && mime != null && dt != null && cc != null) {
            val isFront = side == DocumentUploadSide.FRONT
            // PDFs skip the event report. For another type, such as image/jpeg, both the bytes and
            // their hash are reported.
            if (mime != "application/pdf") {
                val hash = EventService.sha256Hash(data)
                EventService.documentUploaded(isFront, data, hash, mime)
            }

            val pdfPassword = pendingPdfPassword.value
            // The password is taken and set to null before launching, so it is used for this one
            // upload only.
            pendingPdfPassword.value = null

            // The side is turned into flags: FRONT gives isFront true for the event, and BACK
            // gives isBack true for the upload.
            val isBack = side == DocumentUploadSide.BACK
            // The upload runs in a coroutine, so invoke returns at once. The event report above is
            // called before the upload starts.
            scope.launch {
                uploadManager.uploadDocument(
                    data = data,
                    mimeType = mime,
                    documentType = dt,
                    countryCode = cc,
                    captureMethod = ImageCaptureMethod.UPLOAD,
                    isBack = isBack,
                    password = pdfPassword
                )
            }
        }
    }
}

/*
 * Uploads the currently selected bytes and MIME type under the active document's key, launching
 * the upload on the given scope.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument

internal class UploadSelectedDocumentAction(
    private val activeDocument: DocumentAiDocument?,
    private val scope: CoroutineScope,
    private val selectedData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val uploadManager: DocumentAiUploadManager
) : () -> Unit {
    override fun invoke() {
        // The values are read once, when invoke runs, so the coroutine uploads this snapshot even
        // if the states change afterwards.
        val bytes = selectedData.value
        val mimeType = selectedMimeType.value
        val key = activeDocument?.documentKey
        // The upload is skipped if the data, the MIME type or the document key is null, including
        // when activeDocument itself is null.
        if (bytes != null && mimeType != null && key != null) {
            scope.launch {
                uploadManager.uploadDocument(key, bytes, mimeType)
            }
        }
    }
}

/*
 * Clears the document picker's selection, which lives in Compose states owned by the caller, and
 * then resets the upload manager. A later pick then starts without a leftover preview, bytes,
 * type, password or upload status.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Drops the picked file (its preview, bytes, type and PDF password) and resets the upload. */
internal fun clearDocumentPickerSelection(
    uploadManager: DocumentUploadManager,
    selectedImage: MutableState<Bitmap?>,
    selectedImageData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    pendingPdfPassword: MutableState<String?>,
) {
    selectedImage.value = null
    selectedImageData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    // The PDF password goes too, so it is not applied to the next picked file.
    pendingPdfPassword.value = null
    uploadManager.reset()
}

/*
 * Zero-argument callback for the dialog that forwards to clearDocumentPickerSelection with the
 * upload manager and the five selection states it was built with, so the reset can be passed
 * around as a plain () -> Unit.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.upload.DocumentUploadManager

/** Clears the current document selection. */
internal class ClearSelectionFromDialogAction(
    private val uploadManager: DocumentUploadManager,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedImageData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val pendingPdfPassword: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // All reset work happens in the shared helper; this class adds no logic and resets nothing
        // itself.
        clearDocumentPickerSelection(
            uploadManager,
            selectedImage,
            selectedImageData,
            selectedMimeType,
            selectedFileType,
            pendingPdfPassword
        )
    }
}

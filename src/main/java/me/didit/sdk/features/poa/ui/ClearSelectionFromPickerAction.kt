/*
 * Does the same as ClearSelectionAction: a () -> Unit object that calls the shared clearSelection
 * when invoked.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class ClearSelectionFromPickerAction(
    private val uploadManager: PoaUploadManager,
    private val selectedImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val selectedImageData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedMimeType: androidx.compose.runtime.MutableState<String?>,
    private val selectedFileType: androidx.compose.runtime.MutableState<FileTypeCategory>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Passes the upload manager plus the image, bytes, MIME type, file type and pending
        // password holders, so all of them go through one reset path.
        clearSelection(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword)
    }
}

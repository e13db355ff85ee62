/*
 * Wraps the shared clearSelection call as a no-argument function object, so it can be passed
 * wherever a () -> Unit callback is expected.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class ClearSelectionAction(
    private val uploadManager: PoaUploadManager,
    private val selectedImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val selectedImageData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedMimeType: androidx.compose.runtime.MutableState<String?>,
    private val selectedFileType: androidx.compose.runtime.MutableState<FileTypeCategory>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Forwards the upload manager and all five selection state holders it was built with, so
        // the reset reaches only those holders.
        clearSelection(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword)
    }
}

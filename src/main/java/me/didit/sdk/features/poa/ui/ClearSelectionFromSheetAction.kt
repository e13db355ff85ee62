/*
 * Another () -> Unit wrapper with the same effect as ClearSelectionAction, calling clearSelection
 * with the same six arguments.
 */
package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.poa.PoaUploadManager

internal class ClearSelectionFromSheetAction(
    private val uploadManager: PoaUploadManager,
    private val selectedImage: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    private val selectedImageData: androidx.compose.runtime.MutableState<ByteArray?>,
    private val selectedMimeType: androidx.compose.runtime.MutableState<String?>,
    private val selectedFileType: androidx.compose.runtime.MutableState<FileTypeCategory>,
    private val pendingPdfPassword: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Hands the captured holders to clearSelection, so resetting from here matches resetting
        // through the other two clear actions.
        clearSelection(uploadManager, selectedImage, selectedImageData, selectedMimeType, selectedFileType, pendingPdfPassword)
    }
}

/*
 * A no-argument callback that first asks the upload manager to clear its rejection and then hands
 * the four selection states to the shared clearSelection helper.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.documentai.DocumentAiUploadManager

internal class ClearRejectionAndSelectionAction(
    private val uploadManager: DocumentAiUploadManager,
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>
) : () -> Unit {
    override fun invoke() {
        // The rejection is cleared before the selection, in call order, inside the same invoke.
        uploadManager.clearRejection()
        clearSelection(
            selectedImage = selectedImage,
            selectedData = selectedData,
            selectedMimeType = selectedMimeType,
            selectedFileType = selectedFileType
        )
    }
}

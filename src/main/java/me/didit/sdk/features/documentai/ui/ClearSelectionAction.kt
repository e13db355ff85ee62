/*
 * Wraps the shared clearSelection helper as a () -> Unit. It holds the image, data, MIME type and
 * file-type states, so a caller can trigger the clear without passing any arguments.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.components.FileTypeCategory

internal class ClearSelectionAction(
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>
) : () -> Unit {
    /**
     * The upload manager's rejection is left as it is, unlike in ClearRejectionAndSelectionAction.
     */
    override fun invoke() {
        clearSelection(
            selectedImage = selectedImage,
            selectedData = selectedData,
            selectedMimeType = selectedMimeType,
            selectedFileType = selectedFileType
        )
    }
}

/*
 * Holds the four selection states and passes them to the shared clearSelection helper when
 * invoked, giving callers an argument-free () -> Unit.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.components.FileTypeCategory

internal class ResetSelectionAction(
    private val selectedImage: MutableState<Bitmap?>,
    private val selectedData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>
) : () -> Unit {
    /**
     * The body matches ClearSelectionAction; with no upload manager involved, any rejection stays
     * as it is.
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

/*
 * Turns a clearSelection call into a reusable () -> Unit by capturing the coordinator and the five
 * selection-related state holders once and passing them on at every invocation.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator

internal class ClearSelectionThirdAction(
    private val coordinator: KybCoordinator,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val localUploadError: MutableState<String?>,
) : () -> Unit {
    /**
     * Repeated calls reuse the holders captured at construction, and nothing is re-read or reset
     * between calls.
     */
    override fun invoke() {
        clearSelection(
            coordinator,
            selectedFileData,
            selectedMimeType,
            selectedFileType,
            selectedImage,
            localUploadError,
        )
    }
}

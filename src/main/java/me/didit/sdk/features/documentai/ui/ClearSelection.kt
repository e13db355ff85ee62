package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.document.components.FileTypeCategory

/** Drops the file picked for the active document: its preview, bytes and type. */
internal fun clearSelection(
    selectedImage: MutableState<Bitmap?>,
    selectedData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
) {
    selectedImage.value = null
    selectedData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
}

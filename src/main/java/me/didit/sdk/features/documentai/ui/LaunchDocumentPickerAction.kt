/*
 * Closes the picker dialog, then opens the document launcher, limited to JPEG, PNG, WebP, TIFF and
 * PDF. The chosen Uri, or null, goes to the launcher's registered callback.
 */
package me.didit.sdk.features.documentai.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchDocumentPickerAction(
    private val documentPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog state is set to false before the picker launches.
        showPickerDialog.value = false
        documentPickerLauncher.launch(
            arrayOf(
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/tiff",
                "application/pdf"
            )
        )
    }
}

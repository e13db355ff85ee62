/*
 * Closes the picker dialog by clearing its shared state flag, then launches the document picker
 * limited to common image types and PDF.
 */
package me.didit.sdk.features.document.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickerOpenAction(
    private val documentPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so the dialog closes as the picker opens.
        showPickerDialog.value = false
        documentPickerLauncher.launch(
            arrayOf(
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/tiff",
                "application/pdf",
            ),
        )
    }
}

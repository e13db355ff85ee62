/*
 * Hides the picker dialog, then opens the document picker limited to JPEG, PNG, WebP and PDF MIME
 * types.
 */
package me.didit.sdk.features.kyb.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchDocumentPickerAction(
    private val documentPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before launching, so the dialog is dismissed while the picker is
        // open.
        showPickerDialog.value = false
        documentPickerLauncher.launch(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf"))
    }
}

/*
 * Callback that hides the picker dialog and then starts the system picker through a Compose
 * activity-result launcher.
 */
package me.didit.sdk.features.document.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Closes the picker dialog and opens the system image picker. */
internal class LaunchPhotoPickerAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = false
        photoPickerLauncher.launch("image/*")
    }
}

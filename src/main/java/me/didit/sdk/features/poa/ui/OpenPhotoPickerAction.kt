/*
 * A callable that first closes the picker dialog through shared state, then launches the photo
 * picker accepting any image MIME type.
 */
package me.didit.sdk.features.poa.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class OpenPhotoPickerAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = false
        photoPickerLauncher.launch("image/*")
    }
}

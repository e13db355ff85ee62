package me.didit.sdk.features.kyb.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchPhotoPickerAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = false
        // A single MIME string is passed here, matching this launcher's String input type.
        photoPickerLauncher.launch("image/*")
    }
}

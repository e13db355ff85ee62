package me.didit.sdk.features.documentai.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchImagePickerAction(
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before launching, so it is not still showing when the picker
        // returns.
        showPickerDialog.value = false
        photoPickerLauncher.launch("image/*")
    }
}

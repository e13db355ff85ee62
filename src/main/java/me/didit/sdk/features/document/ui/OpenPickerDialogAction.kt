/*
 * Callback that shows the picker dialog by setting its Compose flag to true.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState

/** Opens the picker dialog. */
internal class OpenPickerDialogAction(private val showPickerDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

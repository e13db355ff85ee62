/*
 * Sets the picker dialog state to true; the two launch actions set it back to false.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState

internal class ShowPickerDialogAction(
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

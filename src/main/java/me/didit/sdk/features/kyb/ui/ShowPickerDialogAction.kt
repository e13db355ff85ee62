/*
 * Sets the shared showPickerDialog flag to true, with no condition, when invoked as a callback.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

private class ShowPickerDialogAction(
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

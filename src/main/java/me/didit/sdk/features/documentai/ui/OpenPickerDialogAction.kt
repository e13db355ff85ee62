/*
 * Sets the picker dialog state to true when invoked; the body matches ShowPickerDialogAction.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.MutableState

internal class OpenPickerDialogAction(
    private val showPickerDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

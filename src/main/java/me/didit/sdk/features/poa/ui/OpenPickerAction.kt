/*
 * Raises the picker-dialog flag; invoking it while the dialog is shown changes nothing.
 */
package me.didit.sdk.features.poa.ui

internal class OpenPickerAction(
    private val showPickerDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

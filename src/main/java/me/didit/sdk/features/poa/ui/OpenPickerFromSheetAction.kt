/*
 * Same effect as OpenPickerAction: sets the shared picker-dialog flag to true.
 */
package me.didit.sdk.features.poa.ui

internal class OpenPickerFromSheetAction(
    private val showPickerDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPickerDialog.value = true
    }
}

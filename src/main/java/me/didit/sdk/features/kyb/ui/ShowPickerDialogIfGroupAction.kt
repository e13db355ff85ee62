package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

/**
 * The group is fixed at construction. When it is null, this action does nothing.
 */
internal class ShowPickerDialogIfGroupAction(
    private val activeGroup: String?,
    private val showPickerDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only open the picker when a document group is active.
        val group = activeGroup
        if (group != null) {
            showPickerDialog.value = true
        }
    }
}

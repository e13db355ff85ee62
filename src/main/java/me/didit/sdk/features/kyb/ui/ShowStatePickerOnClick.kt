package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * `onClick` of the Select State field: clears focus and opens the state picker.
 */
internal class ShowStatePickerOnClick(
    private val focusManager: FocusManager,
    private val showStatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // This only ever sets the flag to true. Closing the picker must reset it elsewhere.
        showStatePicker.value = true
    }
}

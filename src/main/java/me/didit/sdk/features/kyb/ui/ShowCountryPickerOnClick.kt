package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

/**
 * `onClick` of the Select Country field: clears focus and opens the country picker.
 */
internal class ShowCountryPickerOnClick(
    private val focusManager: FocusManager,
    private val showCountryPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Focus is cleared before the picker opens, so no text field keeps focus behind it.
        focusManager.clearFocus()
        showCountryPicker.value = true
    }
}

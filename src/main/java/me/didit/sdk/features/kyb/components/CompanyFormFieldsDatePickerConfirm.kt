/*
 * A zero-argument callback that confirms the incorporation date picker, built from the picker
 * state, the date formatter and the current form state. It formats the chosen date into the form
 * and then hides the picker.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date

internal class CompanyFormFieldsDatePickerConfirm(
    private val datePickerState: DatePickerState,
    private val dateFormat: SimpleDateFormat,
    private val state: CompanyFormState,
    private val onClearError: (String) -> Unit,
    private val onStateChange: (CompanyFormState) -> Unit,
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    // Stores the picked date (if any) as the incorporation date, then closes the picker.
    override fun invoke() {
        // With no selection the millis are null, so onFieldChange is never called and the form
        // state stays as it was.
        datePickerState.selectedDateMillis?.let { millis ->
            onFieldChange(
                onClearError,
                onStateChange,
                "incorporationDate",
                CompanyFormFieldsSetIncorporationDate(state, dateFormat.format(Date(millis))),
            )
        }
        // This runs outside the let block, so the picker is hidden even when confirming with
        // nothing selected.
        setShowDatePicker(showDatePicker, false)
    }
}

/*
 * A zero-argument callback that only hides the date picker and leaves the form state unchanged.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

internal class CompanyFormFieldsDismissDatePicker(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setShowDatePicker(showDatePicker, false)
}

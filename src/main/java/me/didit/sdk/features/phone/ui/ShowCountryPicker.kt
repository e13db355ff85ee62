/*
 * Callback object that sets the shared country-picker flag to true. It never sets the flag back to
 * false.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class ShowCountryPicker(
    private val showCountryPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCountryPicker.value = true
    }
}

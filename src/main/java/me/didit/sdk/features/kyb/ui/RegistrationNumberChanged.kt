/*
 * Writes each edit, untrimmed, into the shared registration-number state; SearchCompanyOnClick
 * trims it when searching.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

internal class RegistrationNumberChanged(
    private val registrationNumber: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        registrationNumber.value = value
    }
}

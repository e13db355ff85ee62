/*
 * Handles a country pick in the phone input. It sends the change callback a copy of the current
 * phone number that carries the new country and its calling code, then closes the dropdown.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.MutableState
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData

internal class QuestionnairePhoneCountrySelected(
    private val onPhoneChange: (PhoneNumberData) -> Unit,
    private val phone: PhoneNumberData,
    private val showDropdown: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(alpha2: String) {
        // The alpha-2 value and its calling code are passed by position as the first two copy
        // parameters. An alpha-2 code with no known calling code falls back to "1".
        onPhoneChange(
            phone.copy(
                alpha2,
                CountryUtils.alpha2ToCallingCode(alpha2) ?: "1",
            )
        )
        // The dropdown closes only after the change callback returns.
        showDropdown.value = false
    }
}

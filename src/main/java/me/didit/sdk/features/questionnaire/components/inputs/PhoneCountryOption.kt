package me.didit.sdk.features.questionnaire.components.inputs

/**
 * A dialable phone-country option shown in the Phone dropdown.
 *
 * @property code Country code.
 * @property callingCode Dialing prefix for the country.
 * @property dropdownLabel Display string shown in the dropdown.
 */
internal data class PhoneCountryOption(
    val code: String,
    val callingCode: String,
    val dropdownLabel: String
)

/*
 * Builds a string key for each country option by appending its calling code to its code.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal object QuestionnairePhoneCountryKey : (PhoneCountryOption) -> String {
    override fun invoke(option: PhoneCountryOption): String = option.code + option.callingCode
}

/*
 * Editable phone number split into country code, calling code and local digits.
 */
package me.didit.sdk.models.session

data class PhoneNumberData(
    var countryCode: String = "",
    var callingCode: String = "",
    var number: String = ""
) {
    val isEmpty: Boolean get() = number.trim().isEmpty()
    val displayValue: String get() = "+$callingCode $number"
}

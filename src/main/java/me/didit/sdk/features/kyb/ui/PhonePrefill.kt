package me.didit.sdk.features.kyb.ui

/**
 * Phone number split into calling code (e.g. `"+33"`), ISO 3166-1 alpha-2
 * country code (e.g. `"FR"`) and national number, used to prefill phone inputs.
 */
internal data class PhonePrefill(
    val callingCode: String,
    val alpha2Code: String,
    val nationalNumber: String,
)

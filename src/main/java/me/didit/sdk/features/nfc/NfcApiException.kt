package me.didit.sdk.features.nfc

/**
 * A failed NFC upload or skip call: the server's message, and its HTTP status (0 when the failure
 * is not an HTTP error).
 */
internal class NfcApiException(override val message: String, val statusCode: Int) : Exception(message)

/*
 * Models each way an NFC document read can fail as a case of a sealed class, so a `when` over it
 * must cover every case. getDisplayMessage maps each case to a localized string resource. The one
 * exception is UploadFailed, whose own message is returned unchanged. ReaderError and Unknown fall
 * back to the generic string.
 */
package me.didit.sdk.features.nfc.models

import android.content.Context
import me.didit.sdk.R

/**
 * Errors that can occur while reading an NFC document.
 */
sealed class NfcError {
    data object SessionCancelled : NfcError()
    data object TagLost : NfcError()
    data object AuthenticationFailed : NfcError()
    data object DataReadFailed : NfcError()
    data object NoMrzKey : NfcError()
    data object NfcNotAvailable : NfcError()
    data object NfcDisabled : NfcError()
    /**
     * The message is kept for callers, but getDisplayMessage never shows it to the user.
     */
    data class ReaderError(val message: String) : NfcError()
    data class UploadFailed(val message: String) : NfcError()
    data class Unknown(val message: String) : NfcError()

    /**
     * Returns the localized message for this error.
     */
    fun getDisplayMessage(context: Context): String = when (this) {
        is SessionCancelled -> context.getString(R.string.nfc_error_cancelled)
        is TagLost -> context.getString(R.string.nfc_error_tag_lost)
        is AuthenticationFailed -> context.getString(R.string.nfc_error_auth_failed)
        is DataReadFailed -> context.getString(R.string.nfc_error_read_failed)
        is NoMrzKey -> context.getString(R.string.nfc_error_no_mrz_key)
        is NfcNotAvailable -> context.getString(R.string.nfc_error_not_supported)
        is NfcDisabled -> context.getString(R.string.nfc_error_disabled)
        is ReaderError -> context.getString(R.string.nfc_error_generic)
        is UploadFailed -> this.message
        is Unknown -> context.getString(R.string.nfc_error_generic)
    }
    
    /**
     * This is a constant getter, so every case reports true, including NfcNotAvailable and
     * NfcDisabled.
     */
    val canRetry: Boolean get() = true
}

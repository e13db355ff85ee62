package me.didit.sdk.features.nfc.models

/**
 * Phase of the NFC reading operation.
 */
enum class NfcReadPhase {
    /**
     * WAITING is the default phase of a new NfcReadProgress.
     */
    WAITING,
    AUTHENTICATING,
    READING,
    SUCCESS,
    ERROR
}

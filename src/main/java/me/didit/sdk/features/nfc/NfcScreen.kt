package me.didit.sdk.features.nfc

/**
 * NFC verification screen steps.
 */
enum class NfcScreen {
    /** Initial screen explaining the NFC check. */
    INTRO,
    /** Device doesn't support NFC. */
    UNAVAILABLE
}

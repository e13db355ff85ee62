package me.didit.sdk.features.nfc.models

/**
 * Physical position of the NFC antenna on the device.
 */
enum class NfcAntennaPosition {
    TOP,
    MIDDLE,
    BOTTOM
}

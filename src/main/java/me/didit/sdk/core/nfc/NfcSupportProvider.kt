package me.didit.sdk.core.nfc

import android.content.Context

/**
 * Tells whether the device can read an NFC chip; implemented by the NFC module and loaded by
 * [NfcStepRegistry].
 */
internal interface NfcSupportProvider {
    fun isAvailable(context: Context): Boolean
}

package me.didit.sdk.features.nfc

import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Build
import me.didit.sdk.features.nfc.models.NfcAntennaPosition

/**
 * Stateless checks that look up the NFC adapter again on every call.
 */
object NfcAvailability {

    /**
     * Check if NFC hardware is present on this device.
     */
    fun isAvailable(context: Context): Boolean {
        // The service is null on devices without NFC, which yields false here rather than an
        // exception.
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter != null
    }

    /**
     * Check if NFC is currently enabled.
     */
    fun isEnabled(context: Context): Boolean {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter?.isEnabled == true
    }

    /**
     * Check if passport reading is available (NFC hardware + enabled).
     */
    fun isPassportReadingAvailable(context: Context): Boolean {
        return isAvailable(context) && isEnabled(context)
    }

    /**
     * Get the NFC adapter.
     */
    fun getAdapter(context: Context): NfcAdapter? {
        val nfcManager = context.getSystemService(Context.NFC_SERVICE) as? NfcManager
        return nfcManager?.defaultAdapter
    }

    /**
     * Detect NFC antenna position on the device (Android 14+ only).
     * Returns TOP, MIDDLE, or BOTTOM based on antenna location relative to device height.
     * Below Android 14, returns MIDDLE (no antenna info available).
     */
    fun getAntennaPosition(context: Context): NfcAntennaPosition {
        // nfcAntennaInfo exists only from API 34 on. Without this guard, older devices would fail
        // at the call.
        if (Build.VERSION.SDK_INT < 34) return NfcAntennaPosition.MIDDLE

        val adapter = getAdapter(context) ?: return NfcAntennaPosition.MIDDLE
        val antennaInfo = adapter.nfcAntennaInfo ?: return NfcAntennaPosition.MIDDLE

        val deviceHeight = antennaInfo.deviceHeight
        // Guards the division below against zero or negative heights.
        if (deviceHeight <= 0) return NfcAntennaPosition.MIDDLE

        val antennas = antennaInfo.availableNfcAntennas
        if (antennas.isEmpty()) return NfcAntennaPosition.MIDDLE

        // Use the first detected antenna's Y position
        val antennaY = antennas[0].locationY

        // Y is measured from the top in portrait. For example, 40 / 150 ≈ 0.27 gives TOP and 120 /
        // 150 = 0.8 gives BOTTOM. A ratio of exactly 0.33 falls to MIDDLE.
        val ratio = antennaY.toFloat() / deviceHeight.toFloat()

        return when {
            ratio < 0.33f -> NfcAntennaPosition.TOP
            ratio < 0.66f -> NfcAntennaPosition.MIDDLE
            else -> NfcAntennaPosition.BOTTOM
        }
    }
}

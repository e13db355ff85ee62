/*
 * Reports NFC availability by passing the given context to NfcAvailability.isAvailable.
 */
package me.didit.sdk.features.nfc

import android.content.Context
import me.didit.sdk.core.nfc.NfcSupportProvider

internal class DefaultNfcSupportProvider : NfcSupportProvider {
    override fun isAvailable(context: Context): Boolean = NfcAvailability.isAvailable(context)
}

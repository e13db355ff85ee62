/*
 * Opens the system NFC settings screen, or wireless settings as a fallback, then asks the
 * coordinator to retry scanning.
 */
package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import me.didit.sdk.features.nfc.NfcCoordinator

internal class NfcIntroSettingsAction(
    private val context: Context,
    private val coordinator: NfcCoordinator,
): () -> Unit {
    override fun invoke() {
        val intent = Intent(Settings.ACTION_NFC_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // If no activity handles the NFC settings action, try the wider wireless settings; a
            // second failure is ignored.
            try {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (_: Exception) { }
        }
        // Runs whether or not either settings screen opened.
        coordinator.retryScanning()
    }
}

/*
 * A plain callback that tells the coordinator to skip the NFC step.
 */
package me.didit.sdk.features.nfc.ui

import me.didit.sdk.features.nfc.NfcCoordinator

internal class NfcIntroSkipAction(
    private val coordinator: NfcCoordinator,
): () -> Unit {
    override fun invoke() {
        coordinator.skipNfc()
    }
}

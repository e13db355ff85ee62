/*
 * Start-button callback: it ignores taps while starting, uploading or skipping, retries once to
 * clear any earlier error, then marks the start and triggers scanning.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError

internal class NfcIntroStartAction(
    private val coordinator: NfcCoordinator,
    private val onStartScanning: () -> Unit,
    private val isStarting: MutableState<Boolean>,
    private val isUploading: State<Boolean>,
    private val isSkipping: State<Boolean>,
    private val currentError: State<NfcError?>,
): () -> Unit {
    override fun invoke() {
        // Stops double taps, and stops a start during an upload or skip.
        if (isStarting.value || isUploading.value || isSkipping.value) {
            return
        }
        if (currentError.value != null) {
            coordinator.retryScanning()
        }
        // This class never resets the flag, so later taps stay ignored until the caller clears it.
        isStarting.value = true
        onStartScanning()
    }
}

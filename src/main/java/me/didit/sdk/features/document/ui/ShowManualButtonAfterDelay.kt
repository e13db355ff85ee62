/*
 * Suspends for the detector's manual-button delay, then reveals the manual capture button. It does
 * so only if no capture is running and no image has been taken.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import me.didit.sdk.core.ml.DocumentDetectionManager

internal suspend fun showManualButtonAfterDelay(

    detectionManager: DocumentDetectionManager,

    isCapturing: MutableState<Boolean>,

    capturedImage: MutableState<Bitmap?>,

    showManualButton: MutableState<Boolean>

) {
    // The delay is treated as seconds, so 2.5 becomes 2500 ms, and toLong truncates any fraction
    // of a millisecond.
    delay((detectionManager.manualButtonDelay * 1000.0).toLong())
    if (!isCapturing.value && capturedImage.value == null) {
        showManualButton.value = true
    }
}

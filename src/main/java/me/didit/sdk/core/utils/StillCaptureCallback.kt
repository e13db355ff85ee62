/*
 * A capture callback for a still request that reacts only to a failed capture. It logs the
 * framework's reason code and completes the pending attempt with CAPTURE_FAILED through
 * finishCapture.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class StillCaptureCallback(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureFailed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        failure: CaptureFailure,
    ) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[FrontCameraCapture] Capture failed reason=${failure.reason}")
        }
        // The resumed flag goes to finishCapture along with the continuation, so it can coordinate
        // with any other path completing the same continuation.
        FrontCameraCapture.finishCapture(
            resumed,
            cont,
            FrontCameraCapture.AttemptOutcome(null, FrontCaptureFailure.CAPTURE_FAILED),
        )
    }
}

/*
 * Drives repeated front-camera still attempts through FrontCameraCapture.attempt and folds them
 * into one FrontCaptureResult. That result holds either the bitmap or the last failure, plus the
 * attempt count and the elapsed time. Thrown exceptions become classified failures, so they meet
 * the same retry decision as failures that are returned. FrontCameraCapturePolicy alone decides
 * whether to retry and how long to wait.
 */
package me.didit.sdk.core.utils

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay

/**
 * Runs capture attempts until a frame is captured or
 * [FrontCameraCapturePolicy.shouldRetry] gives up, waiting
 * [FrontCameraCapturePolicy.retryDelayMs] between attempts.
 *
 * One [FrontCameraCapture.CameraCallbackThread] is shared by every attempt and shut down
 * when the loop ends.
 */
internal suspend fun captureWithRetries(context: Context): FrontCaptureResult {
    if (SdkLogger.isEnabled) {
        Log.i("DiditSDK", "[FrontCameraCapture] capture() entered")
    }
    // Uptime is monotonic, so the elapsed budget given to the policy is unaffected by wall-clock
    // changes; the same start is also passed to every attempt.
    val startedAt = SystemClock.uptimeMillis()
    val callbackThread = FrontCameraCapture.CameraCallbackThread()
    var attempt = 0
    try {
        while (true) {
            attempt += 1
            // An exception from an attempt is mapped to an outcome whose failure comes from
            // classify, so the loop keeps going and the policy decides instead.
            val outcome =
                runCatching { FrontCameraCapture.attempt(context, startedAt, callbackThread) }
                    .getOrElse { t ->
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[FrontCameraCapture] Attempt $attempt threw: ${t.message}")
                        }
                        FrontCameraCapture.AttemptOutcome(bitmap = null, failure = FrontCameraCapture.classify(t))
                    }
            val captured = outcome.bitmap
            if (captured != null) {
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[FrontCameraCapture] Captured on attempt $attempt after " +
                            "${elapsedSince(startedAt)}ms",
                    )
                }
                return FrontCaptureResult(
                    bitmap = captured,
                    failure = null,
                    attempts = attempt,
                    elapsedMs = elapsedSince(startedAt),
                )
            }
            // An outcome with neither a bitmap nor a failure counts as an unexpected exception, so
            // the policy always gets a concrete failure.
            val failure = outcome.failure ?: FrontCaptureFailure.UNEXPECTED_EXCEPTION
            // Elapsed time is read after the attempt, so the time the failed attempt took counts
            // too; for example, attempt 2 ending 1500ms after start gives (failure, 2, 1500).
            if (FrontCameraCapturePolicy.shouldRetry(
                    failure,
                    attempt,
                    elapsedSince(startedAt),
                )
            ) {
                val backoff = FrontCameraCapturePolicy.retryDelayMs(attempt)
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[FrontCameraCapture] Attempt $attempt failed (${failure.wireValue}); " +
                            "retrying in ${backoff}ms",
                    )
                }
                delay(backoff)
                continue
            }
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[FrontCameraCapture] Gave up after $attempt attempt(s) in " +
                        "${elapsedSince(startedAt)}ms: ${failure.wireValue}",
                )
            }
            return FrontCaptureResult(
                bitmap = null,
                failure = failure,
                attempts = attempt,
                elapsedMs = elapsedSince(startedAt),
            )
        }
    } finally {
        // This runs on capture, on give-up and on any exception or cancellation, so the shared
        // callback thread is released whichever way the loop ends.
        callbackThread.shutdown()
    }
}

/** Monotonic milliseconds elapsed since [startedAt]. */
private fun elapsedSince(startedAt: Long): Long = SystemClock.uptimeMillis() - startedAt

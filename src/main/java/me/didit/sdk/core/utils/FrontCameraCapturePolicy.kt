package me.didit.sdk.core.utils

import kotlin.math.min

/**
 * Policy for fast-failing and retrying front-camera capture.
 */
internal object FrontCameraCapturePolicy {

    /**
     * Max total wall-clock time across all attempts (including retries). Prevents a stuck
     * camera from blocking the user indefinitely.
     */
    const val TOTAL_BUDGET_MS: Long = 8_000L

    /** Hard cap on attempts. */
    const val MAX_ATTEMPTS: Int = 3

    /**
     * Minimum remaining budget required to start a retry.
     */
    const val MIN_REMAINING_BUDGET_FOR_RETRY_MS: Long = 1_500L

    /**
     * Backoff delays between attempts, indexed by attempt number (0-based attempt-1).
     */
    private val BACKOFF_MS: LongArray = longArrayOf(250L, 750L)

    /**
     * Client-side stage timeout for the open phase.
     */
    const val OPEN_TIMEOUT_MS: Long = 3_000L

    /**
     * Session-configure stage timeout.
     */
    const val SESSION_CONFIGURE_TIMEOUT_MS: Long = 3_000L

    /**
     * Capture stage timeout.
     */
    const val CAPTURE_TIMEOUT_MS: Long = 3_000L

    /**
     * Maximum time to wait for a camera callback after its caller was abandoned or released.
     */
    const val ABANDONED_CALLBACK_GRACE_MS: Long = 5_000L

    /**
     * Whether a given failure class is worth retrying on the same attempt loop.
     *
     * Non-retryable failures short-circuit the loop:
     *  - [FrontCaptureFailure.NO_CAMERA_PERMISSION]
     *  - [FrontCaptureFailure.CAMERA_SERVICE_UNAVAILABLE]
     *  - [FrontCaptureFailure.NO_FRONT_CAMERA]
     *  - [FrontCaptureFailure.NO_JPEG_OUTPUT_SIZE]
     *
     * All other failures are treated as transient and may be retried.
     */
    fun isRetryable(failure: FrontCaptureFailure): Boolean = when (failure) {
        // This `when` is an expression with no else branch, so a new failure value will not
        // compile until it is classed here.
        FrontCaptureFailure.NO_CAMERA_PERMISSION,
        FrontCaptureFailure.NO_FRONT_CAMERA,
        FrontCaptureFailure.NO_JPEG_OUTPUT_SIZE,
        FrontCaptureFailure.CAMERA_SERVICE_UNAVAILABLE,
        -> false
        FrontCaptureFailure.CAMERA_OPEN_TIMEOUT,
        FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED,
        FrontCaptureFailure.CAMERA_OPEN_ERROR,
        FrontCaptureFailure.CAMERA_ENUMERATION_FAILED,
        FrontCaptureFailure.SESSION_CONFIGURE_FAILED,
        FrontCaptureFailure.SESSION_CONFIGURE_TIMEOUT,
        FrontCaptureFailure.CAPTURE_FAILED,
        FrontCaptureFailure.CAPTURE_TIMEOUT,
        FrontCaptureFailure.NO_IMAGE_DELIVERED,
        FrontCaptureFailure.IMAGE_DECODE_FAILED,
        FrontCaptureFailure.CAMERA_ACCESS_EXCEPTION,
        FrontCaptureFailure.UNEXPECTED_EXCEPTION,
        -> true
    }

    /**
     * Whether to start another attempt given the failure, the current attempt number, and the
     * wall-clock elapsed since the loop started.
     *
     * @param attemptsMade 1-based index of the attempt that just failed.
     * @param elapsedMs ms since the first attempt started.
     */
    fun shouldRetry(failure: FrontCaptureFailure, attemptsMade: Int, elapsedMs: Long): Boolean {
        // Checked in order: class first, then the attempt cap, then time. With MAX_ATTEMPTS 3, a
        // failure on attempt 3 never retries.
        if (!isRetryable(failure)) return false
        if (attemptsMade >= MAX_ATTEMPTS) return false
        // Example: attempt 1 fails at 6_600 ms elapsed; 8_000 - 6_600 = 1_400 < 1_500, so no
        // retry, though attempts remain.
        return remainingBudgetMs(elapsedMs) >= MIN_REMAINING_BUDGET_FOR_RETRY_MS
    }

    /**
     * Backoff delay after `attemptsMade` attempts: 250ms before the 2nd attempt, 750ms before
     * the 3rd. Clamped to the last configured value if `attemptsMade` exceeds the backoff table.
     */
    fun retryDelayMs(attemptsMade: Int): Long {
        // attemptsMade 0 or below maps to index 0, giving 250 ms rather than an out-of-range
        // index.
        val idx = (attemptsMade - 1).coerceAtLeast(0)
        // attemptsMade 1 gives 250 ms, 2 gives 750 ms, and 3 or more keep 750 ms.
        return if (idx in BACKOFF_MS.indices) BACKOFF_MS[idx] else BACKOFF_MS.last()
    }

    /** Time left in the total budget given `elapsedMs`. */
    fun remainingBudgetMs(elapsedMs: Long): Long = (TOTAL_BUDGET_MS - elapsedMs).coerceAtLeast(0L)

    /**
     * Clamps a stage timeout to whatever remains in the overall budget.
     */
    fun stageTimeoutMs(stageBudgetMs: Long, elapsedMs: Long): Long =
        min(stageBudgetMs, remainingBudgetMs(elapsedMs))

    /**
     * Classification for a lens scan that found no front camera.
     *
     * When at least one camera's characteristics could not be read, the result is reported as
     * [FrontCaptureFailure.CAMERA_ENUMERATION_FAILED] (retryable); otherwise as
     * [FrontCaptureFailure.NO_FRONT_CAMERA].
     */
    fun emptyLensScanFailure(someCharacteristicsUnreadable: Boolean): FrontCaptureFailure =
        if (someCharacteristicsUnreadable) FrontCaptureFailure.CAMERA_ENUMERATION_FAILED
        else FrontCaptureFailure.NO_FRONT_CAMERA
}

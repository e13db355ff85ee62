package me.didit.sdk.core.utils

import android.graphics.Bitmap

/**
 * A bitmap on attempt 1 does not count as recovered after retry.
 */
internal data class FrontCaptureResult(
    val bitmap: Bitmap?,
    val failure: FrontCaptureFailure?,
    val attempts: Int,
    val elapsedMs: Long,
) {
    /** True when a bitmap was captured after more than one attempt. */
    val recoveredAfterRetry: Boolean get() = bitmap != null && attempts > 1
}

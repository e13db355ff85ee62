package com.brilelia.nativeapp.feature.account

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** Counts the resend cooldown down once per second, then clears it. */
internal suspend fun AuthViewModel.runCooldown(duration: Int, resendOnly: Boolean) {
    // Zero or negative durations still count down one second, and anything longer than an hour is
    // capped at 3600.
    var seconds = duration.coerceIn(1, 3600)
    while (seconds > 0) {
        mutable.update { it.copy(resendSecondsRemaining = seconds, resendOnlyConstraint = resendOnly) }
        delay(1_000)
        seconds--
    }
    mutable.update { it.copy(resendSecondsRemaining = 0, resendOnlyConstraint = false) }
}

package com.brilelia.nativeapp.core.session

/**
 * Evaluates the native customer's device-enforced limits.
 *
 * Android uses elapsed realtime where available to recognize a clock rollback.
 * When that monotonic reference belongs to a different boot or wall-clock time
 * moves backward, the timeout windows are measured from the last trusted wall
 * reading instead of taking an unknown duration from the changed clock.
 */
internal data class SessionLifetime(
    val signedInAt: Long,
    val expiresAt: Long,
    val lastActiveAt: Long,
    val checkpointAt: Long,
    val checkpointElapsed: Long,
    val boot: Int,
) {
    fun now(clock: SessionClock): Long {
        // Elapsed time only counts within the same boot and while it has not gone backwards.
        val elapsedCandidate = if (clock.boot == boot && clock.elapsed >= checkpointElapsed) {
            checkpointAt + (clock.elapsed - checkpointElapsed)
        } else {
            checkpointAt
        }
        // Taking the max keeps a wall-clock rollback from shortening any window. Example:
        // checkpoint 1000/500, elapsed 800 and wall 900 give 1300.
        return maxOf(clock.now, checkpointAt, elapsedCandidate)
    }

    fun expired(clock: SessionClock): SessionEnd? {
        val checkedAt = now(clock)
        return when {
            // This is checked first, so reaching both caps reports MaximumAge, because expiresAt
            // never exceeds signedInAt + MAX_AGE.
            checkedAt - signedInAt >= MAX_AGE -> SessionEnd.MaximumAge
            checkedAt >= expiresAt -> SessionEnd.ServerExpired
            checkedAt - lastActiveAt >= IDLE_AGE -> SessionEnd.Inactive
            else -> null
        }
    }

    fun active(clock: SessionClock): SessionLifetime? {
        if (expired(clock) != null) return null
        val checkedAt = now(clock)
        // Advancing the checkpoint makes later readings build on this reading.
        return copy(
            lastActiveAt = checkedAt,
            checkpointAt = checkedAt,
            checkpointElapsed = clock.elapsed,
            boot = clock.boot,
        )
    }

    companion object {
        const val IDLE_AGE = 86_400_000L
        const val MAX_AGE = 1_296_000_000L

        fun begin(clock: SessionClock, issuedAt: Long?, tokenExpiresAt: Long?): SessionLifetime {
            // A missing or non-positive issue time falls back to device time, and a future one is
            // capped at it.
            val signedInAt = issuedAt?.takeIf { it > 0 }?.coerceAtMost(clock.now) ?: clock.now
            val maximumExpiry = signedInAt + MAX_AGE
            // Never trust a future token expiry to extend the 15-day native limit.
            val expiresAt = tokenExpiresAt?.takeIf { it > 0 }?.coerceAtMost(maximumExpiry) ?: maximumExpiry
            return SessionLifetime(signedInAt, expiresAt, clock.now, clock.now, clock.elapsed, clock.boot)
        }
    }
}

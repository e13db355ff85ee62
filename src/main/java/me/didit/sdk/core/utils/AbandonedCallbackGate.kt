package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Tracks the outstanding `open()` calls whose callback may not have been
 * delivered yet, so that a requested shutdown can be deferred until every
 * pending callback has settled.
 *
 * Decision logic only; the actual shutdown and the grace timer are wired by
 * the caller. The gate releases shutdown exactly once, from whichever path
 * fires first (last pending open settled after shutdown was requested,
 * shutdown requested with nothing pending, or grace expiry).
 */
internal class AbandonedCallbackGate {
    private val outstanding = AtomicInteger(0)
    private val shuttingDown = AtomicBoolean(false)
    private val released = AtomicBoolean(false)

    /** An `open()` call was submitted. */
    fun onOpenSubmitted() {
        outstanding.incrementAndGet()
    }

    /**
     * An `open()` call has settled.
     *
     * @return true when shutdown was requested, no pending call remains
     *         and the release was claimed now — the caller must then run the
     *         deferred shutdown.
     */
    fun onOpenSettled(): Boolean {
        // "<= 0" rather than "== 0" so that more settles than submits still count as nothing
        // pending.
        val remaining = outstanding.decrementAndGet()
        return remaining <= 0 &&
            shuttingDown.get() &&
            released.compareAndSet(false, true)
    }

    /**
     * Shutdown was requested.
     *
     * @return true when nothing is pending and the release was claimed now —
     *         the caller must then run the deferred shutdown.
     */
    fun onShutdownRequested(): Boolean {
        // The flag is set before reading the count. A racing onOpenSettled then either sees the
        // flag or leaves the count at 0 for this read. The compareAndSet on released lets only one
        // caller run the shutdown.
        shuttingDown.set(true)
        return outstanding.get() <= 0 && released.compareAndSet(false, true)
    }

    /**
     * The grace window elapsed before the pending calls settled.
     *
     * @return true when the release was claimed now — the caller must run the
     *         deferred shutdown now.
     */
    fun onGraceExpired(): Boolean = released.compareAndSet(false, true)
}

package com.brilelia.nativeapp.data

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation counter for private account reads. [invalidate] bumps it, so a read
 * that recorded [current] when it started can tell that the epoch moved while it
 * was in flight and treat its result as stale.
 */
object AccountReadEpoch {
    private val value = AtomicLong()

    fun current(): Long = value.get()

    fun invalidate() {
        // Atomic increment, so two concurrent invalidations both advance the epoch and are never
        // lost.
        value.incrementAndGet()
    }
}

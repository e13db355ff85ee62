package com.brilelia.nativeapp.data

import android.os.SystemClock

/**
 * Tells whether a read is still fresh: it was marked less than [ttlMs] ago, and the generation
 * [clock] reports still equals the one the read started at. By default that is [AccountReadEpoch],
 * which every authenticated write bumps.
 */
class ReadFreshness(private val ttlMs: Long, private val clock: () -> Long = AccountReadEpoch::current) {
    // The generation the read started at, paired with the uptime at which it was marked.
    @Volatile
    private var marked: Pair<Long, Long>? = null

    fun mark(epoch: Long) {
        marked = epoch to SystemClock.elapsedRealtime()
    }

    fun fresh(): Boolean = marked?.let { (epoch, at) ->
        epoch == clock() && SystemClock.elapsedRealtime() - at in 0 until ttlMs
    } ?: false

    fun clear() {
        marked = null
    }
}

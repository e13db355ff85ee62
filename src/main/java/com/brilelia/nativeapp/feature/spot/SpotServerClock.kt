package com.brilelia.nativeapp.feature.spot

import android.os.SystemClock

object SpotServerClock {
    // Last known server time paired with the device uptime at which it was received.
    @Volatile
    private var anchor: Pair<Long, Long>? = null

    fun update(serverTime: Long) {
        anchor = serverTime to SystemClock.elapsedRealtime()
    }

    /**
     * Before any update, falls back to the device clock; uptime is unaffected by wall-clock
     * changes.
     */
    fun now(): Long = anchor?.let { (base, elapsed) ->
        base + SystemClock.elapsedRealtime() - elapsed
    } ?: System.currentTimeMillis()
}

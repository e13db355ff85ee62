/*
 * One chart answer: time-sorted candles, the server's stale flag, source names and hasMoreStored.
 */
package com.brilelia.nativeapp.data

data class ChartSnapshot(
    val candles: List<Candle>,
    val stale: Boolean,
    val sources: List<String>,
    val hasMoreStored: Boolean = false,
)

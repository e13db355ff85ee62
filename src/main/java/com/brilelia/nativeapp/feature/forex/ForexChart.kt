/*
 * Converts a chart JSON result into a ChartSnapshot, rejecting it unless every source is mt5,
 * validating each candle, then removing candles with repeated times and sorting them ascending.
 */
package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.data.Candle
import com.brilelia.nativeapp.data.ChartSnapshot
import com.brilelia.nativeapp.feature.spot.rows
import java.math.BigDecimal
import org.json.JSONObject

internal fun parseForexChart(result: JSONObject): ChartSnapshot {
    // Absent or unparseable numbers become zero, so a missing low fails the positive-low check.
    fun JSONObject.decimal(key: String) = optString(key).toBigDecimalOrNull() ?: BigDecimal.ZERO

    // A missing sources array throws the same error; an empty one passes the all check.
    val sources = result.optJSONArray("sources")?.let { array ->
        (0 until array.length()).map { index -> array.optString(index) }
    } ?: throw IllegalArgumentException("Broker history unavailable")
    // Only history served entirely from the MT5 broker feed is accepted.
    require(sources.all { source -> source == "mt5" }) { "Broker history unavailable" }
    // distinctBy keeps the first row per time, so times 5, 3, 5 become 5, 3, then sort to 3, 5.
    val candles = (result.optJSONArray("data")?.rows() ?: emptyList()).map { row ->
        val volume = row.decimal(if (row.optString("volumeKind") == "ticks") "tickVolume" else "volume")
        Candle(row.getLong("time"), row.decimal("open"), row.decimal("high"), row.decimal("low"), row.decimal("close"), volume)
            .also { candle ->
                require(
                    candle.time > 0 &&
                        candle.low.signum() > 0 &&
                        candle.low <= minOf(candle.open, candle.close) &&
                        candle.high >= maxOf(candle.open, candle.close) &&
                        candle.volume.signum() >= 0
                )
            }
    }.distinctBy { candle -> candle.time }.sortedBy { candle -> candle.time }
    return ChartSnapshot(
        candles,
        result.optBoolean("stale"),
        listOf("Broker tick volume"),
        result.optBoolean("hasMoreStored")
    )
}

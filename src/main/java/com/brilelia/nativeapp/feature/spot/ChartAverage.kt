/*
 * Turns candle closes into a moving-average series aligned index for index with the input: null
 * until a full window exists, then either a simple average or an exponential one seeded with the
 * first simple average.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.Candle

internal fun chartAverage(candles: List<Candle>, period: Int, exponential: Boolean = false): List<Double?> {
    require(period > 0)
    val out = ArrayList<Double?>(candles.size)
    var sum = 0.0
    var emaValue: Double? = null
    candles.forEachIndexed { index, candle ->
        val value = candle.close.toDouble()
        sum += value
        // The sum is a rolling window: with period 3, at index 3 the close at index 0 leaves the
        // sum.
        if (index >= period) sum -= candles[index - period].close.toDouble()
        val average = when {
            index + 1 < period -> null
            exponential -> {
                val multiplier = 2.0 / (period + 1.0)
                val current = emaValue
                (if (current == null) sum / period else value * multiplier + current * (1.0 - multiplier)).also {
                    emaValue = it
                }
            }
            else -> sum / period
        }
        out += average
    }
    return out
}

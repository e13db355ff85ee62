/*
 * Orders candles by their time values, earliest first, using compareValues.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.Candle

class CandleTimeComparator : Comparator<Candle> {
    override fun compare(
        o1: Candle,
        o2: Candle
    ): Int = compareValues(o1.time, o2.time)
}

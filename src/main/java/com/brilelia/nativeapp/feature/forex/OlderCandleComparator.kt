/*
 * Orders candles by their time values in ascending order, oldest first.
 */
package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.data.Candle

private class OlderCandleComparator : Comparator<Candle> { override fun compare(left: Candle, right: Candle) = compareValues(left.time, right.time) }

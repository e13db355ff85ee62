/*
 * Overlays the current spot price onto chart candles and merges refreshed candle history.
 * spotDisplayCandles chooses an observation time (a fresh reference for the same pair, or else the
 * book's chartPriceAt), and liveSpotCandles maps it through spotCandleBucket to either update the
 * last candle or append one. Candle times are epoch seconds, while observation times are
 * milliseconds.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.Candle
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters

internal fun liveSpotCandles(
    candles: List<Candle>,
    interval: String,
    price: BigDecimal,
    observedAt: Long,
    now: Long,
): List<Candle> {
    // Non-positive prices, and observations more than 2 s ahead of or 10 s behind now, return the
    // candles unchanged.
    if (price.signum() <= 0 || now - observedAt !in -2_000..10_000) return candles
    val bucket = spotCandleBucket(interval, observedAt) ?: return candles
    val last = candles.lastOrNull()
    if (last?.time?.let { it > bucket } == true) return candles
    // In the same bucket, the last candle's high and low stretch to the price and it closes at it;
    // otherwise a zero-volume candle opens.
    val live = if (last?.time == bucket) {
        last.copy(high = maxOf(last.high, price), low = minOf(last.low, price), close = price)
    } else {
        Candle(bucket, price, price, price, price, BigDecimal.ZERO)
    }
    return (if (last?.time == bucket) candles.dropLast(1) else candles) + live
}

internal fun spotDisplayCandles(state: SpotState, now: Long = SpotServerClock.now()): List<Candle> {
    val price = spotDisplayPrice(state)
    val optimistic = state.reference
        ?.takeIf { it.optString("pairId") == state.pairId && now - it.optLong("observedAt") in -2_000..10_000 }
    // With neither time available this is 0, so the freshness check in liveSpotCandles fails and
    // the chart is left as is.
    val observedAt = optimistic?.optLong("observedAt") ?: state.book?.optLong("chartPriceAt") ?: 0L
    return liveSpotCandles(state.chart?.candles.orEmpty(), state.interval, price, observedAt, now)
}

internal fun mergeLiveChartHistory(
    previous: List<Candle>,
    incoming: List<Candle>,
    currentBucket: Long,
): List<Candle> {
    if (incoming.isEmpty()) return previous
    val latest = incoming.last().time
    val previousByTime = previous.associateBy(Candle::time)
    val merged = incoming.map { candle ->
        val old = previousByTime[candle.time]
        if (candle.time == currentBucket && old != null) {
            // The current bucket keeps the widest high/low of the stored and incoming candle.
            candle.copy(high = maxOf(candle.high, old.high), low = minOf(candle.low, old.low))
        } else {
            candle
        }
    }
    // Stored candles before and after the incoming range surround it, then the list is sorted and
    // cut to the newest 5,000.
    return (previous.filter { it.time < incoming.first().time } + merged +
        previous.filter { it.time > latest })
        .distinctBy { it.time }
        .sortedBy { it.time }
        .takeLast(5_000)
}

internal fun spotCandleBucket(interval: String, observedAt: Long): Long? {
    val date = Instant.ofEpochMilli(observedAt).atZone(ZoneOffset.UTC)
    if (interval == "1w") {
        return date.toLocalDate()
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            .atStartOfDay(ZoneOffset.UTC)
            .toEpochSecond()
    }
    if (interval == "1M") {
        return date.toLocalDate().withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
    }
    val seconds = when (interval) {
        "1m" -> 60L
        "5m" -> 300L
        "15m" -> 900L
        "30m" -> 1_800L
        "1h" -> 3_600L
        "4h" -> 14_400L
        "1d" -> 86_400L
        else -> return null
    }
    // Integer division floors to the bucket start: for 1h, 7,250,000 ms becomes 7,250 s, then
    // 7,200.
    return observedAt / 1_000 / seconds * seconds
}

/*
 * Turns one JSON row into a ForexInstrument, merging it with the previous instrument for the same
 * pair. A live data object wins over the lastClose snapshot, and rows with a bad pair give null.
 * Unusable quotes return the old instrument unchanged.
 */
@file:JvmName("ForexViewModelKt")

package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.feature.spot.SpotServerClock
import java.math.BigDecimal
import org.json.JSONObject

private fun JSONObject.decimal(key: String): BigDecimal =
    optString(key).toBigDecimalOrNull() ?: BigDecimal.ZERO

internal fun forexInstrument(
    row: JSONObject,
    old: ForexInstrument? = null,
): ForexInstrument? {
    val pair = row.optString("pair")
    // A base of uppercase letters or digits quoted in USD passes, so "EUR_USD" does and "eur_usd"
    // or "AED_USD" gives null.
    if (!Regex("[A-Z0-9]+_USD").matches(pair) || pair == "AED_USD") return null
    val data = row.optJSONObject("data")
    val close = row.optJSONObject("lastClose")
    val item = data ?: close ?: return old
    // A data object without its own pair key counts as matching the row.
    if (data != null && data.optString("pair", pair) != pair) return old
    val bid = item.decimal("bid")
    val ask = item.decimal("ask")
    val timestamp = if (data != null) {
        item.optLong("ts")
    } else {
        item.optLong("quoteTs", item.optLong("ts"))
    }
    // Quotes stamped more than a second ahead of the server clock are rejected.
    if (bid.signum() <= 0 || ask < bid || timestamp <= 0 ||
        timestamp > SpotServerClock.now() + 1000
    ) return old
    // A row-level flag overrides the snapshot's flag, and the default is false.
    val marketOpen = row.optBoolean("marketOpen", close?.optBoolean("marketOpen") ?: false)
    val preserved = old?.takeIf { it.pair == pair }
    // An older quote keeps the cached prices and only refreshes the open flag.
    if (preserved != null && preserved.timestamp > timestamp) {
        return preserved.copy(open = marketOpen)
    }
    // For digits, an explicit value wins, then the previous digits, then the scale of point:
    // 0.00100 strips to 0.001, giving 3. The default is 5, clamped to 0..8.
    return ForexInstrument(
        pair = pair,
        pairId = item.optString("pairId", preserved?.pairId.orEmpty()),
        bid = bid,
        ask = ask,
        timestamp = timestamp,
        open = marketOpen,
        enabled = if (data != null) data.optBoolean("executable") else false,
        digits = item.optInt(
            "digits",
            preserved?.digits ?: item.decimal("point")
                .takeIf { it.signum() > 0 }
                ?.stripTrailingZeros()?.scale()?.coerceIn(0, 8) ?: 5,
        ).coerceIn(0, 8),
        point = item.decimal("point").takeIf { it.signum() > 0 } ?: preserved?.point ?: BigDecimal("0.00001"),
        info = item.optJSONObject("info") ?: preserved?.info,
        stats = item.optJSONObject("stats")?.takeIf { it.optBoolean("available") }
            ?: preserved?.stats,
        reopensAt = close?.optString("reopensAt")?.takeIf { it != "null" } ?: "",
    )
}

/*
 * Pure helpers that merge socket payloads into a price map, overlay fresh prices on markets,
 * convert a quote-currency price to INR and format it with Indian digit grouping. Most checks
 * count a quote as fresh when now minus observedAt lies from -2000 to 10000, which allows slight
 * future skew.
 */
@file:JvmName("LiveSpotPricesKt")

package com.brilelia.nativeapp.data

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

fun mergeSpotPrices(
    previous: Map<String, LiveSpotPrice>,
    payload: JSONObject,
    now: Long,
): Map<String, LiveSpotPrice> {
    // Stale previous entries are dropped before merging, so an empty or malformed payload still
    // ages out old quotes.
    val fresh = previous.filterValues { now - it.observedAt in -2_000..10_000 }.toMutableMap()
    val values = payload.optJSONArray("prices") ?: return fresh

    // Reads at most 1000 items; non-object entries and unparseable prices are skipped.
    for (index in 0 until minOf(values.length(), 1_000)) {
        val item = values.optJSONObject(index) ?: continue
        val id = item.optString("pairId")
        val symbol = item.optString("pair")
        val amount = item.optString("price").toBigDecimalOrNull() ?: continue
        val observedAt = item.optLong("observedAt")
        // Symbols must look like BASE_QUOTE in upper-case letters and digits, such as BTC_INR, and
        // prices must be positive.
        if (id.isBlank() || symbol.isBlank() || !symbol.matches(Regex("[A-Z0-9]+_[A-Z0-9]+")) || amount.signum() <= 0) continue
        if (now - observedAt !in -2_000..10_000) continue
        // An older quote never overwrites a newer one for the same id; an equal timestamp replaces
        // it.
        if (observedAt >= (fresh[id]?.observedAt ?: 0L)) {
            fresh[id] = LiveSpotPrice(
                pairId = id,
                symbol = symbol,
                price = amount,
                observedAt = observedAt,
                source = item.optString("source"),
            )
        }
    }
    return fresh
}

fun List<Market>.withLivePrices(
    prices: Map<String, LiveSpotPrice>,
    now: Long,
): List<Market> {
    return map { market ->
        val live = prices[market.id]
        // The live price applies only if its symbol matches the market's and it is still fresh;
        // otherwise the market keeps its own price.
        if (live != null && live.symbol == market.symbol && now - live.observedAt in -2_000..10_000) {
            market.copy(price = live.price)
        } else {
            market
        }
    }
}

fun spotInrEstimate(
    price: BigDecimal,
    quote: String,
    rates: Collection<LiveSpotPrice>,
    now: Long,
): BigDecimal? {
    if (price.signum() <= 0) return null
    if (quote == "INR") return price
    // Uses the first positive QUOTE_INR rate inside its window, which is 60000 for coinbase-global
    // and 15000 for other sources; price 2 with a USDT_INR rate of 90 gives 180.
    val conversion = rates
        .filter { it.symbol == "${quote}_INR" && it.price.signum() > 0 }
        .firstOrNull { now - it.observedAt in -2_000..if (it.source == "coinbase-global") 60_000 else 15_000 }
        ?: return null

    return price.multiply(conversion.price)
}

fun formatInrEstimate(value: BigDecimal): String {
    // Example: 1234567.891 rounds to 1234567.89; the last three digits 567 stay, and 1234 is
    // grouped in pairs from the right to 12,34, giving ₹12,34,567.89.
    val whole = value.setScale(2, RoundingMode.HALF_UP).toPlainString().split('.')
    val digits = whole[0]
    val lastThree = digits.takeLast(3)
    val grouped = digits.dropLast(3).reversed().chunked(2).joinToString(",").reversed()
    val formattedWhole = if (grouped.isEmpty()) lastThree else "$grouped,$lastThree"
    return "\u20B9${formattedWhole}.${whole[1]}"
}

/*
 * Pure helpers that turn a SpotState snapshot into spot-trading decisions: whether startup is
 * still loading, why submission is blocked, which price to show or use as a market reference, and
 * whether an order ticket is valid. They read the JSON held in the state through money, which
 * turns missing or unparsable values into zero. spotSubmissionBlock and spotTicketError return a
 * user-facing message, or null when the order may proceed. Their checks run in a fixed order, so
 * the first failing check decides the message.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the entries that are objects, because optJSONObject yields null for anything else.
 */
fun JSONArray.rows() = (0 until length()).map { optJSONObject(it) }.filterNotNull()
/**
 * Missing, blank or non-numeric fields become zero, so callers test signum() rather than null.
 */
fun JSONObject.money(key: String) = optString(key).toBigDecimalOrNull() ?: BigDecimal.ZERO

fun spotStartupLoading(state: SpotState) =
    state.signedIn &&
        state.initializing &&
        state.error == null &&
        state.pending == null &&
        !state.uncertain

/**
 * Earlier gates hide later ones. For example, a signed-out user with stale data only sees the
 * sign-in message.
 */
internal fun spotSubmissionBlock(state: SpotState, now: Long): String? {
    if (!state.signedIn) return "Sign in before placing an order."
    if (state.pairId.isBlank()) return "Market is still loading. Retry."
    if (state.pending != null || state.uncertain) return "Check the pending order in history before placing another."
    if (!state.connected) return state.error ?: "Trading connection unavailable. Tap Refresh connection."
    if (state.balances == null) return "Balances are unavailable. Tap Refresh connection."
    if (state.declarationRequired == true) return "Complete first-trade questions before placing an order."
    // A null flag means the verification status is unknown, not that no verification is needed.
    if (state.declarationRequired == null) {
        return state.error ?: "First-trade verification is unavailable. Tap Refresh connection."
    }
    // Allow a little clock skew into the future; reject data older than the freshness window.
    val bookAge = now - (state.book?.optLong("ts") ?: 0L)
    // A missing ts counts as 0, so the age equals now and the book is always reported as delayed.
    // With now 100_000, ts 90_000 passes and ts 80_000 fails.
    if (bookAge !in -2_000L..15_000L) return "Market data is delayed. Tap Refresh connection."
    val balanceAge = now - (state.balances?.optLong("balanceAt") ?: 0L)
    // Balances get a wider 30-second window than the book.
    if (balanceAge !in -2_000L..30_000L) return "Balances are delayed. Tap Refresh connection."
    return null
}

/**
 * Rounds to the nearest tick multiple, with halves rounding up. For example, "1.237" with tick
 * 0.01 gives 123.7, which rounds to 124, giving "1.24". Non-numeric input yields an empty string.
 */
internal fun roundedSpotPrice(value: String, tick: BigDecimal) =
    value.toBigDecimalOrNull()?.let { price ->
        val rounded = if (tick.signum() > 0) {
            price.divide(tick, 0, RoundingMode.HALF_UP).multiply(tick)
        } else {
            price
        }
        rounded.stripTrailingZeros().toPlainString()
    }.orEmpty()

/**
 * A sell looks at the best bid and a buy at the best ask, taking the price from the first element
 * of the first level. The first positive value among that, chartPrice and the pair price wins,
 * otherwise zero.
 */
internal fun spotMarketReferencePrice(state: SpotState, side: String): BigDecimal {
    val levelPrice = (if (side == "sell") "bids" else "asks").let { key ->
        state.book?.optJSONArray(key)?.optJSONArray(0)?.optString(0)?.toBigDecimalOrNull()
    }
    return listOf(
        levelPrice,
        state.book?.money("chartPrice"),
        state.pair?.money("price"),
    ).firstOrNull { it != null && it.signum() > 0 } ?: BigDecimal.ZERO
}

internal fun spotDisplayPrice(state: SpotState): BigDecimal {
    val reference = state.reference
    // The reference price is used only when it belongs to the current pair, was observed within
    // -2s to +10s of the server clock, and is positive.
    if (reference != null && reference.optString("pairId") == state.pairId) {
        val age = SpotServerClock.now() - reference.optLong("observedAt")
        if (age in -2_000L..10_000L) {
            val price = reference.money("price")
            if (price.signum() > 0) return price
        }
    }
    return state.book?.money("chartPrice")?.takeIf { it.signum() > 0 }
        ?: state.pair?.money("price")
        ?: BigDecimal.ZERO
}

/**
 * Returns the first rule the ticket breaks, or null if the ticket is valid.
 */
internal fun spotTicketError(
    state: SpotState,
    side: String,
    type: String,
    price: BigDecimal,
    amount: BigDecimal,
    budget: BigDecimal,
    stop: BigDecimal,
): String? {
    val pair = state.pair ?: return "Market not ready"
    if (side !in listOf("buy", "sell") || type !in listOf("limit", "market", "stop")) return "Unsupported order type"
    if (pair.optInt("status", 1) != 1 || pair.optInt("tradeEnable", 1) != 1) return "Trading is disabled for this market"
    // Market buys are sized by the quote budget instead of the base amount.
    val marketBuy = type == "market" && side == "buy"
    if (listOf(price, amount, budget, stop).any { it.precision() > 24 || it.scale() > 18 }) {
        return "Use at most 24 digits and 18 decimals"
    }
    // Because && binds tighter than ||, a market buy checks the budget and every other order
    // checks the amount.
    if (marketBuy && budget.signum() <= 0 || !marketBuy && amount.signum() <= 0) return "Enter a valid amount"
    if (type != "market" && price.signum() <= 0) return "Enter a valid price"
    if (type == "stop" && stop.signum() <= 0) return "Enter a valid stop price"
    val tick = pair.money("tickSize")
    // A non-zero remainder means the price is off the tick grid. For example, 1.235 with tick 0.01
    // leaves 0.005 and is rejected.
    if (type != "market" && tick.signum() > 0 && price.remainder(tick).signum() != 0) {
        return "Price must follow tick size ${tick.toPlainString()}"
    }
    if (type == "stop" && tick.signum() > 0 && stop.remainder(tick).signum() != 0) {
        return "Stop price must follow tick size ${tick.toPlainString()}"
    }
    // Without a lotSize, the step comes from amountDecimal. For example, 8 gives 0.00000001.
    val lot = pair.money("lotSize").takeIf { it.signum() > 0 }
        ?: BigDecimal.ONE.movePointLeft(pair.optInt("amountDecimal", 8).coerceIn(0, 18))
    if (!marketBuy && amount.remainder(lot).signum() != 0) {
        return "Amount must follow quantity step ${lot.toPlainString()}"
    }
    val cost = if (marketBuy) budget else amount.multiply(price)
    // USDT-quoted markets use a fixed minimum of 5. Others use minTrade, which is zero when
    // absent.
    val min = if (state.quote == "USDT") BigDecimal("5") else pair.money("minTrade")
    if (cost < min) return "Minimum order is ${min.toPlainString()} ${state.quote}"
    val balances = state.balances ?: return "Balances still loading"
    val available = balances.money(if (side == "buy") "toBalance" else "fromBalance")
    // A sell compares the base amount with fromBalance, while a buy compares the cost with
    // toBalance.
    if ((side == "sell" && amount > available) || (side == "buy" && cost > available)) return "Insufficient balance"
    return null
}

/*
 * Checks forex quotes, order rules and order drafts, formats prices, and checks server receipts
 * against the request that was sent. forexRules turns a server message into ForexRules.
 * forexOrderDraft parses user text with forexPositive, checks trigger direction with
 * forexTriggerValid and derives a reference entry price. It then hands the quantity and every set
 * price to ForexRules.error before building a ForexOrderDraft. Draft failures are thrown as
 * exceptions whose message is shown to the user. The helpers keep no shared state.
 */
package com.brilelia.nativeapp.feature.forex

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject

/**
 * Accepts only plain decimals with no sign or leading zeros, up to 12 integer and 12 fraction
 * digits; "0.00" matches but is dropped by the positive check, so "1.50" gives 1.50 while "01" and
 * "0" give null.
 */
internal fun forexPositive(value: String): BigDecimal? = value
    .takeIf { it.matches(Regex("(?:0|[1-9]\\d{0,11})(?:\\.\\d{1,12})?")) }
    ?.toBigDecimalOrNull()
    ?.takeIf { it.signum() > 0 }

/**
 * Returns null for a non-positive bid or point, or for a crossed quote where ask is below bid.
 */
internal fun forexSpread(bid: BigDecimal, ask: BigDecimal, point: BigDecimal): BigDecimal? =
    if (bid.signum() > 0 && ask >= bid && point.signum() > 0) {
        // Spread in whole points, rounded half up; e.g. bid 1.10000, ask 1.10015, point 0.00001
        // gives 15.
        ask.subtract(bid).divide(point, 0, java.math.RoundingMode.HALF_UP)
    } else {
        null
    }

/**
 * Only the text before the first underscore is tested, the whole string if there is none, and any
 * unlisted prefix counts as "Indices".
 */
internal fun forexGroup(pair: String): String = when (pair.substringBefore('_')) {
    "AUD", "EUR", "GBP", "JPY", "USD", "CHF", "CAD", "NZD" -> "Currencies"
    "WTI", "BRENT", "XAU", "XAG" -> "Commodities"
    else -> "Indices"
}

internal fun forexExecutable(
    open: Boolean,
    enabled: Boolean,
    bid: BigDecimal,
    ask: BigDecimal,
    timestamp: Long,
    now: Long,
): Boolean {
    // Age uses the units of timestamp and now; a quote may be up to 1000 ahead of now or 8000
    // behind it, both bounds inclusive.
    val age = now - timestamp
    return open && enabled && bid.signum() > 0 &&
        ask >= bid && age in -1_000L..8_000L
}

// Buy orders are checked against the ask, sell orders against the bid.
internal fun forexTriggerValid(
    side: String,
    type: String,
    price: BigDecimal,
    bid: BigDecimal,
    ask: BigDecimal,
): Boolean {
    val reference = if (side == "buy") ask else bid
    if (price.signum() <= 0 || reference.signum() <= 0) return false
    // A buy limit must sit below the ask and a buy stop above it, mirrored for sells against the
    // bid; e.g. with ask 1.1000 a buy at 1.0990 passes as limit and fails as stop, and "market" or
    // unknown types return false.
    return when (type) {
        "limit" -> if (side == "buy") price < reference else price > reference
        "stop", "stop_limit" -> if (side == "buy") price > reference else price < reference
        else -> false
    }
}

internal fun forexRules(pair: String, result: JSONObject): ForexRules {
    val message = result.getJSONObject("Message")
    // Throws if the message is for another pair or is not forex.
    require(message.optString("pair") == pair && message.optString("assetClass") == "forex")
    val open = message.optInt("status") == 1 && message.optInt("tradeEnable") == 1 &&
        !message.optBoolean("engineMigrating")
    // Missing, unparsable or negative rule values throw; zero is allowed and turns off that check
    // in ForexRules.error.
    fun value(key: String): BigDecimal = message.optString(key)
        .toBigDecimalOrNull()
        ?.takeIf { it.signum() >= 0 } ?: error("Missing order rule")
    return ForexRules(
        pair = pair,
        lot = value("lotSize"),
        tick = value("tickSize"),
        minimum = value("minTrade"),
        buy = open && message.optInt("buyTradeEnable") == 1,
        sell = open && message.optInt("sellTradeEnable") == 1,
    )
}

@Suppress("LongParameterList")
internal fun forexOrderDraft(
    side: String,
    type: String,
    amount: String,
    trigger: String,
    limit: String,
    sl: String,
    tp: String,
    bid: BigDecimal,
    ask: BigDecimal,
    rules: ForexRules,
): ForexOrderDraft {
    require(side in listOf("buy", "sell") && type in listOf("market", "limit", "stop", "stop_limit")) {
        "Choose a supported order type and side."
    }
    require(bid.signum() > 0 && ask >= bid) { "Wait for a valid quote." }
    val quantity = forexPositive(amount) ?: throw IllegalArgumentException("Enter a positive amount.")
    // Market orders carry no trigger; every other type must have a positive one.
    val triggerPrice = if (type == "market") null else forexPositive(trigger) ?: throw IllegalArgumentException("Enter a positive trigger price.")
    val limitPrice = if (type == "stop_limit") forexPositive(limit) ?: throw IllegalArgumentException("Enter the price after the stop triggers.") else null
    require(triggerPrice == null || forexTriggerValid(side, type, triggerPrice, bid, ask)) {
        "Check the trigger direction against the current bid and ask."
    }
    require(limitPrice == null || triggerPrice == null || if (side == "buy") limitPrice <= triggerPrice else limitPrice >= triggerPrice) {
        "Buy stop-limit prices must be at or below the stop; sell stop-limit prices at or above it."
    }
    // Entry price is the stop-limit price, else the trigger, else the side's live quote (ask for
    // buy, bid for sell); stop loss, take profit and minimum value are judged against it.
    val reference = limitPrice ?: triggerPrice ?: if (side == "buy") ask else bid
    // Blank means no stop loss; non-blank text that is not a valid positive number throws.
    val stopLoss = if (sl.isBlank()) null else forexPositive(sl) ?: throw IllegalArgumentException("Enter a valid stop loss.")
    val takeProfit = if (tp.isBlank()) null else forexPositive(tp) ?: throw IllegalArgumentException("Enter a valid take profit.")
    require(stopLoss == null || if (side == "buy") stopLoss < reference else stopLoss > reference) {
        "Stop loss must be below a buy entry or above a sell entry."
    }
    require(takeProfit == null || if (side == "buy") takeProfit > reference else takeProfit < reference) {
        "Take profit must be above a buy entry or below a sell entry."
    }
    // Only the entered prices are tick-checked, not a live quote used as reference; the quantity
    // is lot-checked and quantity times reference is checked against the minimum.
    rules.error(side, quantity, reference, listOfNotNull(triggerPrice, limitPrice, stopLoss, takeProfit))?.let { throw IllegalArgumentException(it) }
    return ForexOrderDraft(side, type, quantity, reference, triggerPrice, limitPrice, stopLoss, takeProfit)
}

internal fun forexPrice(value: BigDecimal, digits: Int): String {
    // Digits are capped at 8, and zero or less gives a whole-number format; e.g. 1234.5 with 2
    // digits gives "1,234.50".
    val format = "#,##0" + if (digits > 0) "." + "0".repeat(digits.coerceIn(0, 8)) else ""
    return DecimalFormat(format, DecimalFormatSymbols(Locale.US)).apply { roundingMode = RoundingMode.HALF_UP }.format(value)
}

internal fun forexReceiptMatches(path: String, body: JSONObject, result: JSONObject): Boolean {
    // Needs the JSON boolean true; a string "true" or the number 1 fails.
    if (result.opt("status") != true) return false
    // Cancel receipts need only the status.
    if (path == "pendingOrder/cancel") return true
    val data = result.optJSONObject("data") ?: return false
    val id = data.optString(if (path == "order") "orderId" else "id")
    if (id.isNullOrBlank()) return false
    val amount = data.optString("amount").toBigDecimalOrNull() ?: return false
    // Compared by value, so "1.0" matches "1"; a missing or unparsable request amount fails.
    if (amount.compareTo(body.optString("amount").toBigDecimalOrNull() ?: return false) != 0) return false
    // Transfers match on currency, direction and client transfer id; orders match on pair and
    // side.
    return if (path == "wallet/transfer") {
        data.optString("currencyId") == body.optString("currencyId") &&
            data.optString("direction") == body.optString("direction") &&
            data.optString("clientTransferId") == body.optString("clientTransferId")
    } else {
        data.optString("pair") == body.optString("pair") &&
            data.optString("side") == body.optString("side")
    }
}

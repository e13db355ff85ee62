/*
 * Turns an order JSON row into a SpotReceipt, reading settled fields when completed and the nested
 * proceeds estimate otherwise.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Missing, unparsable or negative text yields null, while "0" is kept.
 */
private fun JSONObject.nonNegativeDecimal(key: String): BigDecimal? =
    optString(key).toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }

internal fun spotReceipt(row: JSONObject, completed: Boolean): SpotReceipt? {
    val source = if (completed) row else row.optJSONObject("proceedsEstimate") ?: return null
    // Without a net amount or a short uppercase currency code the whole receipt is rejected, while
    // fee and tds may stay null.
    val net = source.nonNegativeDecimal(if (completed) "netReceived" else "net") ?: return null
    val currency = source.optString(if (completed) "receivedCurrency" else "currency").takeIf {
        it.matches(Regex("[A-Z0-9]{1,24}"))
    } ?: return null
    return SpotReceipt(
        net = net,
        currency = currency,
        fee = source.nonNegativeDecimal(if (completed) "fee" else "tradeFee"),
        tds = source.nonNegativeDecimal("tds"),
        estimated = !completed
    )
}

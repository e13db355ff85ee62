/*
 * Builds the JSON order request for a pair from a draft's side, amount and optional protective and
 * trigger prices.
 */
package com.brilelia.nativeapp.feature.forex

import java.math.BigDecimal
import org.json.JSONObject

internal data class ForexOrderDraft(
    val side: String,
    val type: String,
    val quantity: BigDecimal,
    val entry: BigDecimal,
    val trigger: BigDecimal?,
    val limit: BigDecimal?,
    val stopLoss: BigDecimal?,
    val takeProfit: BigDecimal?
) {
    fun body(pair: String, clientOrderId: String): JSONObject = JSONObject()
        .put("pair", pair)
        .put("side", side)
        .put("amount", quantity)
        .put("clientOrderId", clientOrderId)
        .put("options", JSONObject().apply {
            // Fill-or-kill is set on every order; null stop-loss, take-profit and limit values are
            // left out of options.
            put("fillPolicy", "FOK")
            stopLoss?.also { put("stopLoss", it) }
            takeProfit?.also { put("takeProfit", it) }
            limit?.also { put("limitPrice", it) }
        })
        .apply { trigger?.let { put("triggerType", type); put("triggerPrice", it) } }
}

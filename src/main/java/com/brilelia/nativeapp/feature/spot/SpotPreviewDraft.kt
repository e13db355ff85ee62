/*
 * Holds an order form as strings, serializes it into a JSON body, and checks whether a JSON
 * response echoes the same draft. Matching needs agreement on both the top-level and nested
 * pairId, plus side and type. Numbers are compared by value, and only the prices that apply to the
 * order type are checked.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal
import org.json.JSONObject

internal data class SpotPreviewDraft(
    val pairId: String,
    val side: String,
    val type: String,
    val amount: String,
    val price: String,
    val stopPrice: String,
) {
    fun body(): JSONObject =
        JSONObject()
            .put("pairId", pairId)
            .put("side", side)
            .put("type", type)
            .put("amount", amount)
            .put("price", price)
            .put("stopPrice", stopPrice)

    /**
     * A response without a draft object never matches; price is skipped for market orders and
     * stopPrice is checked only for stop orders.
     */
    fun matches(response: JSONObject): Boolean {
        val echo = response.optJSONObject("draft") ?: return false
        return response.optString("pairId") == pairId &&
            echo.optString("pairId") == pairId &&
            echo.optString("side") == side &&
            echo.optString("type") == type &&
            echo.equalNumber("amount", amount) &&
            (type == "market" || echo.equalNumber("price", price)) &&
            (type != "stop" || echo.equalNumber("stopPrice", stopPrice))
    }

    /**
     * "1.0" equals "1"; an unparseable value on either side counts as a mismatch.
     */
    private fun JSONObject.equalNumber(key: String, expected: String): Boolean {
        val actual = optString(key).toBigDecimalOrNull() ?: return false
        val target = expected.toBigDecimalOrNull() ?: return false
        return actual.compareTo(target) == 0
    }
}

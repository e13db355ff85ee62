/*
 * Holds the spot trading screen state for one symbol: markets, raw JSON for pair, book, orders,
 * balances and fees, plus loading, connection and message flags. Loaded pair details override
 * names taken from the symbol.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.ChartSnapshot
import com.brilelia.nativeapp.data.Market

import org.json.JSONObject

data class SpotState(
    val symbol: String = "BTC_USDT",
    val markets: List<Market> = emptyList(),
    val pair: JSONObject? = null,
    val book: JSONObject? = null,
    val reference: JSONObject? = null,
    val chart: ChartSnapshot? = null,
    val trades: List<JSONObject> = emptyList(),
    val orders: JSONObject? = null,
    val balances: JSONObject? = null,
    val fees: JSONObject? = null,
    val interval: String = "30m",
    val loading: Boolean = true,
    val accountLoading: Boolean = false,
    val initializing: Boolean = false,
    val signedIn: Boolean = false,
    val declarationRequired: Boolean? = null,
    val connected: Boolean = false,
    val accountLive: Boolean = false,
    val pending: String? = null,
    val uncertain: Boolean = false,
    val historyLoading: Boolean = false,
    val historyError: String? = null,
    val notices: List<SpotNotice> = emptyList(),
    val successfulSubmission: Int = 0,
    val message: String? = null,
    val error: String? = null,
    val chartError: String? = null,
) {
    /**
     * Empty when no pair is loaded, and also when the pair has no id key.
     */
    val pairId: String get() = pair?.optString("id").orEmpty()
    /**
     * Uses the symbol only when pair or fromCurrency is absent, so "BTC_USDT" gives "BTC"; a
     * fromCurrency without currencySymbol yields empty text.
     */
    val base: String get() = pair?.optJSONObject("fromCurrency")?.optString("currencySymbol") ?: symbol.substringBefore('_')
    val quote: String get() = pair?.optJSONObject("toCurrency")?.optString("currencySymbol") ?: symbol.substringAfter('_')
}

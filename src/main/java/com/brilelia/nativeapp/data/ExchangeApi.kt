/*
 * Reads the public market endpoints and maps their JSON into MarketsPage, OrderBook, ChartSnapshot
 * and LiveSpotPrice. Each public method only adds its query parameters and then parses the result.
 * The shared get resolves the path, runs the call on the IO dispatcher and returns the body only
 * when it passes the status check. Required keys use throwing getters, so a malformed row surfaces
 * as JSONException.
 */
package com.brilelia.nativeapp.data

import com.brilelia.nativeapp.feature.spot.SpotServerClock
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The public market-data reads: markets, order book, candles and the global INR rate. Answers follow
 * the same rules as SpotApi's: a JSON object with "status": true, its Date header feeding
 * SpotServerClock.
 */
class ExchangeApi {
    /**
     * The trailing slash matters: resolve appends relative paths after v1/, and without the slash
     * it would replace that segment instead.
     */
    private val base = "https://api.exchange.example/webapi/v1/".toHttpUrl()

    /**
     * The quote "All" lists every quote; a blank query lists every pair.
     */
    suspend fun markets(query: String = "", quote: String = "All", page: Int = 1): MarketsPage {
        val json = get("markets/list") {
            addQueryParameter("tab", "Spot").addQueryParameter("quote", quote)
            addQueryParameter("page", "$page").addQueryParameter("pageSize", "$PAGE_SIZE")
            // Sent only when something non-blank remains, so a whitespace-only query lists every
            // pair.
            if (query.isNotBlank()) addQueryParameter("search", query.trim())
        }
        // id, pair, base, quote, price and change throw when absent, while the other four fall
        // back to optString defaults.
        val rows = json.getJSONArray("data").objects().map {
            Market(
                it.getString("id"), it.getString("pair"), it.getString("base"), it.getString("quote"),
                it.decimal("price"), it.decimal("change"), it.optString("high"), it.optString("low"),
                it.optString("volume"), it.optString("icon"),
            )
        }
        // A missing page echoes the requested one, and a missing totalPages becomes 0.
        return MarketsPage(rows, json.optInt("page", page), json.optInt("totalPages"))
    }

    suspend fun book(pairId: String): OrderBook {
        val book = get("trade/spot/snapshot") { addQueryParameter("pairId", pairId) }.getJSONObject("book")
        // Levels come as [price, quantity] pairs.
        fun levels(key: String) = book.getJSONArray(key).let { rows ->
            List(rows.length()) { rows.getJSONArray(it).let { level -> BookLevel(BigDecimal(level.getString(0)), BigDecimal(level.getString(1))) } }
        }
        return OrderBook(levels("bids"), levels("asks"), book.getLong("ts"))
    }

    /**
     * [before] (epoch seconds, like Candle.time) asks for the candles older than it.
     */
    suspend fun chart(symbol: String, interval: String, before: Long? = null): ChartSnapshot {
        val json = get("trade/spot/chart") {
            addQueryParameter("pair", symbol).addQueryParameter("interval", interval).addQueryParameter("limit", "500")
            // When before is null the parameter is omitted, so the server returns its newest
            // candles.
            before?.let { addQueryParameter("before", "$it") }
        }
        val candles = json.getJSONArray("data").objects().map {
            Candle(it.getLong("time"), it.decimal("open"), it.decimal("high"), it.decimal("low"), it.decimal("close"), it.decimal("volume"))
        }.sortedBy { it.time }
        // Absent sources give an empty list, and absent stale or hasMoreStored read as false.
        val sources = json.optJSONArray("sources")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()
        return ChartSnapshot(candles, json.optBoolean("stale"), sources, json.optBoolean("hasMoreStored"))
    }

    /**
     * Null when the server has no rate to give.
     */
    suspend fun globalInrRate(): LiveSpotPrice? {
        // A missing or non-object data field yields null instead of throwing.
        val data = get("markets/globalInrRate") {}.optJSONObject("data") ?: return null
        return LiveSpotPrice(data.getString("pairId"), data.getString("pair"), data.decimal("price"), data.getLong("observedAt"), data.optString("source"))
    }

    private suspend fun get(path: String, query: HttpUrl.Builder.() -> Unit): JSONObject = withContext(Dispatchers.IO) {
        val url = requireNotNull(base.resolve(path)).newBuilder().apply(query).build()
        val payload = NativeHttp.publicClient.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).awaitBoundedBody()
        // Runs before the parse and status checks, so even rejected answers still update the
        // server clock.
        payload.headers.getDate("Date")?.let { SpotServerClock.update(it.time) }
        // A non-JSON body, such as an HTML error page sent with 502, becomes an ApiException
        // carrying 502.
        val json = try { JSONObject(payload.body) } catch (_: Exception) { throw ApiException(payload.code, "Server response unavailable (${payload.code}). Retry.") }
        // Only a JSON boolean true passes. The string "true" or the number 1 counts as a
        // rejection.
        if (!payload.successful || json.opt("status") != true) {
            // Uses message first, then msg, then a fixed text, cut to 200 characters.
            throw ApiException(payload.code, json.optString("message", json.optString("msg", "Request rejected")).take(200))
        }
        json
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}

/**
 * Parses through toString, so both JSON numbers and numeric strings work. Any other string throws
 * NumberFormatException.
 */
private fun JSONObject.decimal(key: String): BigDecimal = BigDecimal(get(key).toString())

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

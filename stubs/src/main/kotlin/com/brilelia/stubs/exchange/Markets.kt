// The exchange's spot market data: the markets list (quote filter, search, paging), order-book
// snapshots, candles (with `before` for older history), the global INR rate, and live prices on the
// Socket.IO event `spot:prices`. Prices move by a random walk once a second; a week of one-minute
// history is walked back from each market's opening price when the server is built.
package com.brilelia.stubs.exchange

import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import java.util.Random
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Markets(private val server: ExchangeServer) : Closeable {
    class Minute(val time: Long, val open: Double, var high: Double, var low: Double, var close: Double, var volume: Double)

    inner class Market(val base: String, val quote: String, opening: Double) {
        val id: String = UUID.nameUUIDFromBytes("$base/$quote".toByteArray()).toString()
        val pair = "${base}_$quote"
        val decimals = when { opening >= 1000 -> 2; opening >= 1 -> 4; opening >= 0.01 -> 6; else -> 8 }
        var price = opening
        var observedAt = System.currentTimeMillis()

        /** One-minute candles, oldest first; the last is the current minute. */
        val minutes = history(random, opening, observedAt, step = 0.0008, wick = 0.0003) { volume() }

        fun volume() = (0.5 + random.nextDouble()) * 5_000 / price

        fun text(value: Double): String = fixed(value, decimals)
    }

    private val random = Random(7)
    private val markets: List<Market> = SEED.map { (pair, price) -> pair.split('_').let { Market(it[0], it[1], price) } }
    private var inrRate = markets.first { it.pair == "USDT_INR" }.price
    private var inrObservedAt = System.currentTimeMillis()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "exchange-markets").apply { isDaemon = true } }

    init {
        server.get("v1/markets/list") { call -> ok(list(call)) }
        server.get("v1/trade/spot/snapshot") { call -> ok(JSONObject().put("book", book(market(id = call.query("pairId"))))) }
        server.get("v1/trade/spot/chart") { call -> ok(server.forex.chart(call) ?: chart(call)) }
        server.get("v1/markets/globalInrRate") {
            val rate = synchronized(this) {
                JSONObject().put("pairId", "USDT_INR").put("pair", "USDT_INR").put("price", fixed(inrRate, 2))
                    .put("observedAt", inrObservedAt).put("source", "coinbase-global")
            }
            ok(JSONObject().put("data", rate))
        }
    }

    /** Starts the price ticker. */
    fun open() {
        ticker.scheduleAtFixedRate(::tick, 0, 1, TimeUnit.SECONDS)
    }

    override fun close() {
        ticker.shutdownNow()
    }

    fun market(pair: String? = null, id: String? = null): Market =
        markets.firstOrNull { it.pair == pair || it.id == id } ?: throw Refusal("Unknown market.")

    /** Every base and quote currency listed, in market order. */
    fun currencies(): List<String> = markets.flatMap { listOf(it.base, it.quote) }.distinct()

    /** Moves every price one step, folds it into the current minute, and publishes the prices. */
    @Synchronized
    fun tick() {
        val now = System.currentTimeMillis()
        for (market in markets) {
            market.price = market.text(market.price * (1 + random.nextGaussian() * 0.0004)).toDouble()
            market.observedAt = now
            val minute = now / 60_000 * 60
            val last = market.minutes.last()
            if (last.time == minute) {
                last.high = maxOf(last.high, market.price); last.low = minOf(last.low, market.price)
                last.close = market.price; last.volume += market.volume() / 60
            } else {
                market.minutes.addLast(Minute(minute, last.close, maxOf(last.close, market.price), minOf(last.close, market.price), market.price, market.volume() / 60))
                if (market.minutes.size > HISTORY_MINUTES) market.minutes.removeFirst()
            }
        }
        inrRate *= 1 + random.nextGaussian() * 0.0001
        inrObservedAt = now
        val prices = JSONArray()
        markets.forEach {
            prices.put(JSONObject().put("pairId", it.id).put("pair", it.pair).put("price", it.text(it.price)).put("observedAt", it.observedAt).put("source", "spot"))
        }
        server.socket.broadcast("spot:prices", JSONObject().put("prices", prices))
    }

    @Synchronized
    private fun list(call: Call): JSONObject {
        val quote = call.query("quote").orEmpty().uppercase()
        // "btc", "BTC/USDT", "btc-usdt" and "BTCUSDT" all find BTC_USDT.
        val search = call.query("search").orEmpty().uppercase().replace(Regex("[/_\\-\\s]"), "")
        val size = (call.query("pageSize")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = markets.filter { (quote.isEmpty() || quote == "ALL" || it.quote == quote) && it.pair.replace("_", "").contains(search) }
        val rows = JSONArray()
        found.drop((page - 1) * size).take(size).forEach { market ->
            val day = market.minutes.toList().takeLast(1_440)
            val change = (market.price - day.first().open) / day.first().open * 100
            rows.put(
                JSONObject().put("id", market.id).put("pair", market.pair).put("base", market.base).put("quote", market.quote)
                    .put("price", market.text(market.price)).put("change", fixed(change, 2))
                    .put("high", market.text(day.maxOf { it.high })).put("low", market.text(day.minOf { it.low }))
                    .put("volume", fixed(day.sumOf { it.volume }, 2)).put("icon", ""),
            )
        }
        return JSONObject().put("data", rows).put("page", page).put("total", found.size)
            .put("totalPages", (found.size + size - 1) / size)
    }

    /** Twenty levels a side around the current price, each a [price, quantity] pair. */
    @Synchronized
    fun book(market: Market): JSONObject {
        val tick = BigDecimal.ONE.movePointLeft(market.decimals)
        val price = BigDecimal(market.text(market.price))
        fun levels(sign: Int) = JSONArray().apply {
            for (level in 1..20) {
                val at = price.add(tick.multiply(BigDecimal(sign * level * level)))
                if (at.signum() > 0) put(JSONArray().put(at.toPlainString()).put(fixed(market.minutes.last().volume * level / 10, 4)))
            }
        }
        return JSONObject().put("pairId", market.id).put("ts", market.observedAt).put("bids", levels(-1)).put("asks", levels(1))
            .put("chartPrice", market.text(market.price)).put("chartPriceAt", market.observedAt)
    }

    @Synchronized
    private fun chart(call: Call): JSONObject {
        val market = market(pair = call.query("pair"))
        val interval = call.query("interval").orEmpty()
        val limit = (call.query("limit")?.toIntOrNull() ?: 500).coerceIn(1, 1_000)
        val before = call.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
        val candles = market.minutes.groupBy { bucket(interval, it.time) ?: throw Refusal("Unsupported interval.") }
            .filterKeys { it < before }.toList()
        val data = JSONArray()
        candles.takeLast(limit).forEach { (time, rows) ->
            data.put(
                JSONObject().put("time", time).put("open", market.text(rows.first().open)).put("high", market.text(rows.maxOf { it.high }))
                    .put("low", market.text(rows.minOf { it.low })).put("close", market.text(rows.last().close))
                    .put("volume", fixed(rows.sumOf { it.volume }, 4)),
            )
        }
        return JSONObject().put("data", data).put("sources", JSONArray().put("spot")).put("stale", false)
            .put("hasMoreStored", candles.size > limit)
    }

    internal companion object {
        const val HISTORY_MINUTES = 7 * 1_440

        /**
         * A week of one-minute candles ending at [opening] in the minute of [now] (epoch ms), walked back
         * by gaussian steps of [step] with wicks of about [wick]; oldest first.
         */
        fun history(random: Random, opening: Double, now: Long, step: Double, wick: Double, volume: () -> Double): ArrayDeque<Minute> {
            val closes = DoubleArray(HISTORY_MINUTES)
            closes[HISTORY_MINUTES - 1] = opening
            for (i in HISTORY_MINUTES - 2 downTo 0) closes[i] = closes[i + 1] / (1 + random.nextGaussian() * step)
            val first = now / 60_000 * 60 - (HISTORY_MINUTES - 1) * 60L
            val minutes = ArrayDeque<Minute>()
            for (i in closes.indices) {
                val open = if (i == 0) closes[0] else closes[i - 1]
                val spread = 1 + abs(random.nextGaussian()) * wick
                minutes.addLast(Minute(first + i * 60L, open, maxOf(open, closes[i]) * spread, minOf(open, closes[i]) / spread, closes[i], volume()))
            }
            return minutes
        }

        val SEED = listOf(
            "BTC_USDT" to 80571.14, "ETH_USDT" to 2450.20, "SOL_USDT" to 145.60, "XRP_USDT" to 0.5234,
            "BNB_USDT" to 584.30, "DOGE_USDT" to 0.1245, "ADA_USDT" to 0.4521, "TRX_USDT" to 0.1389,
            "LTC_USDT" to 72.45, "DOT_USDT" to 5.842, "LINK_USDT" to 13.27, "MATIC_USDT" to 0.5621,
            "AVAX_USDT" to 27.84, "SHIB_USDT" to 0.00001782, "UNI_USDT" to 7.412, "ATOM_USDT" to 6.215,
            "BTC_INR" to 6850000.0, "ETH_INR" to 208500.0, "USDT_INR" to 91.35, "SOL_INR" to 12380.0,
            "XRP_INR" to 44.52, "DOGE_INR" to 10.58, "ETH_BTC" to 0.03041, "SOL_BTC" to 0.001807,
        )

        fun fixed(value: Double, scale: Int): String = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString()

        /** The candle a time (epoch seconds) falls in, as the app buckets them. */
        fun bucket(interval: String, time: Long): Long? {
            val date = Instant.ofEpochSecond(time).atZone(ZoneOffset.UTC).toLocalDate()
            return when (interval) {
                "1w" -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                "1M" -> date.withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond()
                else -> mapOf("1m" to 60L, "5m" to 300L, "15m" to 900L, "30m" to 1_800L, "1h" to 3_600L, "4h" to 14_400L, "1d" to 86_400L)[interval]
                    ?.let { time / it * it }
            }
        }
    }
}

// The exchange's Forex area, REST under /webapi/v1/forexTrade/ and quotes on the forex socket host
// (api.tradeapp.example, this same server): USD-quoted instruments whose bid moves by a random walk
// once a second (the ask a fixed spread above), with a week of one-minute bid history for charts
// (asked through Markets' `trade/spot/chart`); order rules; market orders filled at the current
// quote; pending limit, stop and stop-limit orders that hold their funds until the quote reaches them
// and then fill at their price; cancel, which releases what a pending order holds; and transfers
// between each user's main wallet (Wallet.kt) and Forex wallet. Each quote goes out as `forexQuote` to the
// sockets that sent `join {pairId}`.
package com.brilelia.stubs.exchange

import io.socket.socketio.server.SocketIoSocket
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class Forex(private val server: ExchangeServer) : Closeable {
    inner class Instrument(val pair: String, val name: String, opening: Double, val digits: Int, private val spread: Int, val lot: String, val minimum: String) {
        val pairId: String = UUID.nameUUIDFromBytes("forex:$pair".toByteArray()).toString()
        val base = pair.substringBefore('_')
        val point: BigDecimal = BigDecimal.ONE.movePointLeft(digits)
        var bid: BigDecimal = price(opening)
        val ask: BigDecimal get() = bid.add(point.multiply(BigDecimal(spread)))
        var ts = System.currentTimeMillis()

        /** One-minute bid candles, oldest first (volume counts ticks); the last is the current minute. */
        val minutes = Markets.history(random, opening, ts, step = 0.0003, wick = 0.0001) { 20.0 + random.nextInt(60) }

        fun price(value: Double): BigDecimal = BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP)

        fun quote(): JSONObject = JSONObject().put("pair", pair).put("pairId", pairId).put("bid", bid.toPlainString())
            .put("ask", ask.toPlainString()).put("ts", ts).put("executable", true).put("digits", digits).put("point", point.toPlainString())
    }

    class Balance(var available: BigDecimal = BigDecimal.ZERO, var held: BigDecimal = BigDecimal.ZERO)

    inner class Order(val userId: String, val instrument: Instrument, val side: String, val type: String, val amount: BigDecimal, val trigger: BigDecimal?, val limit: BigDecimal?, val options: JSONObject, val clientOrderId: String) {
        val id: String = UUID.randomUUID().toString()
        val createdAt: String = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        var status = "pending"
        var price: BigDecimal? = null

        /** A stop-limit order becomes a limit order once its stop is reached. */
        var stopped = false

        /** What a pending order holds: quote currency for a buy, the base for a sell. */
        val held: BigDecimal get() = if (side == "buy") value(amount, limit ?: trigger ?: BigDecimal.ZERO) else amount

        fun row(): JSONObject = JSONObject().put("id", id).put("orderId", id).put("pair", instrument.pair).put("side", side).put("type", type)
            .put("amount", amount.toPlainString()).put("triggerPrice", trigger?.toPlainString()).put("limitPrice", limit?.toPlainString())
            .put("stopLoss", options.opt("stopLoss")?.toString()).put("takeProfit", options.opt("takeProfit")?.toString())
            .put("price", price?.toPlainString()).put("status", status).put("clientOrderId", clientOrderId).put("createdAt", createdAt)
    }

    private val random = Random(11)
    val instruments = listOf(
        Instrument("EUR_USD", "Euro / US Dollar", 1.08512, 5, 12, "1", "10"),
        Instrument("GBP_USD", "British Pound / US Dollar", 1.27134, 5, 15, "1", "10"),
        Instrument("AUD_USD", "Australian Dollar / US Dollar", 0.66021, 5, 14, "1", "10"),
        Instrument("XAU_USD", "Gold / US Dollar", 2351.40, 2, 35, "0.01", "10"),
        Instrument("WTI_USD", "WTI Crude Oil / US Dollar", 78.52, 2, 4, "0.1", "10"),
    )
    private val currencies = listOf("USD") + instruments.map { it.base }
    private val wallets = ConcurrentHashMap<String, MutableMap<String, Balance>>()
    private val transfers = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val orders = mutableListOf<Order>()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "exchange-forex").apply { isDaemon = true } }

    init {
        server.get("v1/forexTrade/markets") { ok(JSONObject().put("data", markets())) }
        instruments.forEach { instrument -> server.get("v1/forexTrade/instruments/${instrument.pair}/rules") { ok(JSONObject().put("Message", rules(instrument))) } }
        server.get("v1/forexTrade/balance") { call -> ok(JSONObject().put("data", walletRows(user(call)).getJSONObject(0))) }
        server.get("v1/forexTrade/wallet") { call -> ok(JSONObject().put("data", walletRows(user(call)))) }
        server.get("v1/forexTrade/wallet/transfers") { call -> ok(JSONObject().put("data", synchronized(this) { JSONArray(transfers(user(call)).take(20)) })) }
        server.get("v1/forexTrade/pendingOrders") { call -> ok(pendingOrders(user(call), call)) }
        server.post("v1/forexTrade/order") { call -> ok(JSONObject().put("data", order(user(call), call.body))) }
        server.post("v1/forexTrade/pendingOrder") { call -> ok(JSONObject().put("data", pendingOrder(user(call), call.body))) }
        server.post("v1/forexTrade/pendingOrder/cancel") { call -> ok(JSONObject().put("data", cancel(user(call), call.body.getString("pendingOrderId")))) }
        server.post("v1/forexTrade/wallet/transfer") { call -> ok(JSONObject().put("data", transfer(user(call), call.body))) }
        server.socket.onLoop {
            server.socket.namespace.on("connection") { args ->
                val socket = args[0] as SocketIoSocket
                socket.on("join") { joined ->
                    val instrument = instruments.firstOrNull { it.pairId == (joined.firstOrNull() as? JSONObject)?.optString("pairId") }
                    // The current quote follows at once; later ones come with each tick.
                    if (instrument != null) { socket.joinRoom(instrument.pairId); socket.send("forexQuote", synchronized(this) { instrument.quote() }) }
                }
            }
        }
    }

    /** Starts the quote ticker. */
    fun open() {
        ticker.scheduleAtFixedRate(::tick, 0, 1, TimeUnit.SECONDS)
    }

    override fun close() {
        ticker.shutdownNow()
    }

    /** The user's Forex wallet by currency. */
    fun wallet(userId: String): MutableMap<String, Balance> = wallets.getOrPut(userId) { ConcurrentHashMap() }

    fun instrument(pair: String): Instrument = instruments.firstOrNull { it.pair == pair } ?: throw Refusal("Unknown Forex instrument.")

    private fun user(call: Call) = server.accounts.user(call).id

    private fun transfers(userId: String) = transfers.getOrPut(userId) { mutableListOf() }

    private fun balance(userId: String, symbol: String) = wallet(userId).getOrPut(symbol) { Balance() }

    /** Moves the bid of every instrument one step, fills the pending orders it reaches, and publishes the quotes. */
    @Synchronized
    fun tick() {
        val now = System.currentTimeMillis()
        for (instrument in instruments) {
            instrument.bid = instrument.price(instrument.bid.toDouble() * (1 + random.nextGaussian() * 0.0002))
            instrument.ts = now
            val bid = instrument.bid.toDouble()
            val last = instrument.minutes.last()
            if (last.time == now / 60_000 * 60) {
                last.high = maxOf(last.high, bid); last.low = minOf(last.low, bid); last.close = bid; last.volume += 1
            } else {
                instrument.minutes.addLast(Markets.Minute(now / 60_000 * 60, last.close, maxOf(last.close, bid), minOf(last.close, bid), bid, 1.0))
                if (instrument.minutes.size > HISTORY_MINUTES) instrument.minutes.removeFirst()
            }
        }
        orders.filter { it.status == "pending" && reached(it) }.forEach { fill(it, it.limit ?: it.trigger!!, held = true) }
        instruments.forEach { instrument ->
            val quote = instrument.quote()
            server.socket.onLoop { server.socket.namespace.broadcast(instrument.pairId, "forexQuote", quote) }
        }
    }

    /** Whether the quote has reached a pending order: buys look at the ask, sells at the bid. */
    private fun reached(order: Order): Boolean {
        val buy = order.side == "buy"
        val quote = if (buy) order.instrument.ask else order.instrument.bid
        fun atOrBetter(price: BigDecimal) = if (buy) quote <= price else quote >= price
        fun through(price: BigDecimal) = if (buy) quote >= price else quote <= price
        return when (order.type) {
            "limit" -> atOrBetter(order.trigger!!)
            "stop" -> through(order.trigger!!)
            else -> {
                if (through(order.trigger!!)) order.stopped = true
                order.stopped && atOrBetter(order.limit!!)
            }
        }
    }

    @Synchronized
    private fun markets(): JSONArray = JSONArray().apply {
        instruments.forEach { instrument ->
            val day = instrument.minutes.toList().takeLast(1_440)
            val stats = JSONObject().put("available", true).put("open", instrument.price(day.first().open).toPlainString())
                .put("high", instrument.price(day.maxOf { it.high }).toPlainString()).put("low", instrument.price(day.minOf { it.low }).toPlainString())
                .put("change", BigDecimal.valueOf((instrument.bid.toDouble() - day.first().open) / day.first().open * 100).setScale(2, RoundingMode.HALF_UP).toPlainString())
            val info = JSONObject().put("name", instrument.name).put("lotSize", instrument.lot).put("minTrade", "${instrument.minimum} USD")
            put(JSONObject().put("pair", instrument.pair).put("marketOpen", true).put("data", instrument.quote().put("info", info).put("stats", stats)))
        }
    }

    private fun rules(instrument: Instrument) = JSONObject().put("pair", instrument.pair).put("assetClass", "forex").put("status", 1)
        .put("tradeEnable", 1).put("buyTradeEnable", 1).put("sellTradeEnable", 1).put("engineMigrating", false)
        .put("lotSize", instrument.lot).put("tickSize", instrument.point.toPlainString()).put("minTrade", instrument.minimum)

    /** The Forex wallet, USD first; the first row is the USD balance the `balance` read answers with. */
    @Synchronized
    private fun walletRows(userId: String): JSONArray = JSONArray().apply {
        currencies.forEach { symbol ->
            val balance = balance(userId, symbol)
            put(JSONObject().put("currencyId", symbol).put("symbol", symbol).put("available", balance.available.toPlainString()).put("held", balance.held.toPlainString()))
        }
    }

    /** Newest first, in pages of `limit`; the cursor is the offset of the next page, blank after the last. */
    @Synchronized
    private fun pendingOrders(userId: String, call: Call): JSONObject {
        val pending = orders.filter { it.userId == userId && it.status == "pending" }.reversed()
        val offset = call.query("cursor")?.toIntOrNull() ?: 0
        val limit = (call.query("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        return JSONObject().put("data", JSONArray(pending.drop(offset).take(limit).map { it.row() }))
            .put("nextCursor", if (offset + limit < pending.size) "${offset + limit}" else "")
    }

    /** Checks an order against its instrument's rules at [price], the price its value is measured at. */
    private fun check(instrument: Instrument, side: String, amount: BigDecimal, price: BigDecimal, prices: List<BigDecimal>) {
        if (side != "buy" && side != "sell") throw Refusal("Choose buy or sell.")
        if (amount.signum() <= 0 || amount.remainder(BigDecimal(instrument.lot)).signum() != 0) throw Refusal("Amount must use steps of ${instrument.lot} units.")
        if (prices.any { it.signum() <= 0 || it.remainder(instrument.point).signum() != 0 }) throw Refusal("Order prices must use steps of ${instrument.point.toPlainString()} USD.")
        if (amount.multiply(price) < BigDecimal(instrument.minimum)) throw Refusal("Minimum order value is ${instrument.minimum} USD.")
    }

    private fun decimal(value: Any?): BigDecimal? = value?.toString()?.toBigDecimalOrNull()

    private fun stops(options: JSONObject) = listOfNotNull(decimal(options.opt("stopLoss")), decimal(options.opt("takeProfit")))

    /** A market order, filled at once at the ask (buy) or bid (sell); a repeated clientOrderId answers with the first order. */
    @Synchronized
    private fun order(userId: String, body: JSONObject): JSONObject {
        val clientOrderId = body.getString("clientOrderId")
        orders.firstOrNull { it.userId == userId && it.clientOrderId == clientOrderId }?.let { return it.row() }
        val instrument = instrument(body.getString("pair"))
        val side = body.getString("side")
        val amount = decimal(body.get("amount")) ?: throw Refusal("Enter a positive amount.")
        val options = body.optJSONObject("options") ?: JSONObject()
        val price = if (side == "buy") instrument.ask else instrument.bid
        check(instrument, side, amount, price, stops(options))
        val order = Order(userId, instrument, side, "market", amount, null, null, options, clientOrderId)
        fill(order, price, held = false)
        orders += order
        return order.row()
    }

    /** A pending order, which holds its funds until the quote reaches it; a repeated clientOrderId answers with the first order. */
    @Synchronized
    private fun pendingOrder(userId: String, body: JSONObject): JSONObject {
        val clientOrderId = body.getString("clientOrderId")
        orders.firstOrNull { it.userId == userId && it.clientOrderId == clientOrderId }?.let { return it.row() }
        val instrument = instrument(body.getString("pair"))
        val side = body.getString("side")
        val type = body.getString("triggerType")
        val amount = decimal(body.get("amount")) ?: throw Refusal("Enter a positive amount.")
        val trigger = decimal(body.get("triggerPrice")) ?: throw Refusal("Enter a trigger price.")
        val options = body.optJSONObject("options") ?: JSONObject()
        val limit = decimal(options.opt("limitPrice"))
        if (type !in listOf("limit", "stop", "stop_limit") || type == "stop_limit" && limit == null) throw Refusal("Choose a supported order type.")
        val quote = if (side == "buy") instrument.ask else instrument.bid
        // A limit waits for a better price than the quote, a stop for a worse one.
        if (type == "limit" && (if (side == "buy") trigger >= quote else trigger <= quote) ||
            type != "limit" && (if (side == "buy") trigger <= quote else trigger >= quote)
        ) throw Refusal("Check the trigger direction against the current bid and ask.")
        check(instrument, side, amount, limit ?: trigger, listOfNotNull(trigger, limit) + stops(options))
        val order = Order(userId, instrument, side, type, amount, trigger, limit, options, clientOrderId)
        val source = balance(userId, if (side == "buy") "USD" else instrument.base)
        if (source.available < order.held) throw Refusal("Insufficient ${if (side == "buy") "USD" else instrument.base} in the Forex wallet.")
        source.available -= order.held
        source.held += order.held
        orders += order
        return order.row()
    }

    /** Fills [order] at [price]: from the funds it holds, or from the available balance for a market order. */
    private fun fill(order: Order, price: BigDecimal, held: Boolean) {
        val usd = balance(order.userId, "USD")
        val base = balance(order.userId, order.instrument.base)
        val value = value(order.amount, price)
        if (order.side == "buy") {
            if (held) usd.held -= order.held
            else if (usd.available < value) throw Refusal("Insufficient USD in the Forex wallet.") else usd.available -= value
            base.available += order.amount
        } else {
            if (held) base.held -= order.amount
            else if (base.available < order.amount) throw Refusal("Insufficient ${order.instrument.base} in the Forex wallet.") else base.available -= order.amount
            usd.available += value
        }
        order.price = price
        order.status = "filled"
    }

    @Synchronized
    private fun cancel(userId: String, id: String): JSONObject {
        val order = orders.firstOrNull { it.id == id && it.userId == userId && it.status == "pending" } ?: throw Refusal("This order is no longer pending.")
        val source = balance(userId, if (order.side == "buy") "USD" else order.instrument.base)
        source.held -= order.held
        source.available += order.held
        order.status = "cancelled"
        return order.row()
    }

    /** Moves funds between the main wallet ("in" to Forex, "out" back); a repeated clientTransferId answers with the first transfer. */
    @Synchronized
    private fun transfer(userId: String, body: JSONObject): JSONObject {
        val clientTransferId = body.getString("clientTransferId")
        transfers(userId).firstOrNull { it.optString("clientTransferId") == clientTransferId }?.let { return it }
        val symbol = body.getString("currencyId").takeIf { it in currencies } ?: throw Refusal("Unsupported currency.")
        val direction = body.getString("direction")
        val amount = decimal(body.get("amount"))?.takeIf { it.signum() > 0 } ?: throw Refusal("Enter a positive amount.")
        val forex = balance(userId, symbol)
        when (direction) {
            "in" -> {
                server.wallet.credit(userId, symbol, amount.negate(), "transfer")
                forex.available += amount
            }
            "out" -> {
                if (forex.available < amount) throw Refusal("Insufficient $symbol in the Forex wallet.")
                forex.available -= amount
                server.wallet.credit(userId, symbol, amount, "transfer")
            }
            else -> throw Refusal("Choose a transfer direction.")
        }
        val row = JSONObject().put("id", UUID.randomUUID().toString()).put("currencyId", symbol).put("symbol", symbol).put("direction", direction)
            .put("amount", amount.toPlainString()).put("clientTransferId", clientTransferId).put("createdAt", Instant.ofEpochMilli(System.currentTimeMillis()).toString())
        transfers(userId).add(0, row)
        return row
    }

    /** Bid candles for a Forex pair, as Markets answers `trade/spot/chart`; null for a pair that is not Forex. */
    @Synchronized
    fun chart(call: Call): JSONObject? {
        val instrument = instruments.firstOrNull { it.pair == call.query("pair") } ?: return null
        val interval = call.query("interval").orEmpty()
        val limit = (call.query("limit")?.toIntOrNull() ?: 500).coerceIn(1, 1_000)
        val before = call.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
        val candles = instrument.minutes.groupBy { Markets.bucket(interval, it.time) ?: throw Refusal("Unsupported interval.") }
            .filterKeys { it < before }.toList()
        val data = JSONArray()
        candles.takeLast(limit).forEach { (time, rows) ->
            data.put(
                JSONObject().put("time", time).put("open", instrument.price(rows.first().open).toPlainString())
                    .put("high", instrument.price(rows.maxOf { it.high }).toPlainString()).put("low", instrument.price(rows.minOf { it.low }).toPlainString())
                    .put("close", instrument.price(rows.last().close).toPlainString()).put("volumeKind", "ticks").put("tickVolume", rows.sumOf { it.volume }.toLong()),
            )
        }
        return JSONObject().put("data", data).put("sources", JSONArray().put("mt5")).put("stale", false).put("hasMoreStored", candles.size > limit)
    }

    private companion object {
        const val HISTORY_MINUTES = 7 * 1_440

        /** The quote-currency value of [amount] at [price], to the cent. */
        fun value(amount: BigDecimal, price: BigDecimal): BigDecimal = amount.multiply(price).setScale(2, RoundingMode.HALF_UP)
    }
}

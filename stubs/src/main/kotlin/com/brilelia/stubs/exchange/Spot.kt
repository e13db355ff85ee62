// The exchange's spot trading: a pair's trading rules (trade/checkPair), each customer's spot wallet
// and orders (trade/spot/balances, trade/spot/orders), the first-trade questions, fee rates, the fee
// preview and cancelling; and the spot Socket.IO channel. `join`/`userEmit` subscribe a socket to a
// pair's book and trades and to its customer's account events; `createOrder` matches the order
// against the book (the market makers' levels of Markets.book plus other customers' resting orders),
// moves the balances and answers `createResponse`, then `spot:order` and `spot:balance`. Every second
// resting orders are matched again, stop orders whose price was crossed start, and each watched
// pair's book goes out on `spot:book`. A socket whose session cookie names no live session gets
// `spot:session-expired`. Balances and holds live in [Wallet]; each fill enters its history as "trade".
package com.brilelia.stubs.exchange

import io.socket.socketio.server.SocketIoSocket
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class Spot(private val server: ExchangeServer) : Closeable {
    inner class Order(
        val userId: String,
        val market: Markets.Market,
        val side: String,
        val type: String,
        val price: BigDecimal,
        var amount: BigDecimal,
        val stopPrice: BigDecimal,
        /** What the order holds back: quote for a buy (the budget for a market buy), base for a sell. */
        var locked: BigDecimal,
        val markup: BigDecimal?,
    ) {
        val id: String = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        var filled: BigDecimal = BigDecimal.ZERO
        var status = "open"
        /** A stop order starts once the price reaches its stop from the side it stood on when placed. */
        var triggered = type != "stop"
        val stopAbove = type == "stop" && stopPrice > BigDecimal(market.text(market.price))
        val remaining: BigDecimal get() = amount - filled
        val heldCurrency: String get() = if (side == "sell") market.base else market.quote
    }

    /** One side of an execution; both sides share the execution's [id]. */
    class Trade(val id: String, val order: Order, val price: BigDecimal, val quantity: BigDecimal, val proceeds: Proceeds, val at: Long)

    /** What one side receives from [gross]: [net] after the trading fee and TDS, in [currency]. */
    class Proceeds(val net: BigDecimal, val currency: String, val fee: BigDecimal, val tds: BigDecimal)

    private val wallet get() = server.wallet
    private val orders = mutableListOf<Order>()
    private val trades = mutableListOf<Trade>()
    private val watched = ConcurrentHashMap.newKeySet<String>()
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "exchange-spot").apply { isDaemon = true } }

    /** The first-trade answers, by user id. */
    val declarations = ConcurrentHashMap<String, JSONObject>()

    init {
        server.get("v1/trade/checkPair") { call -> ok(JSONObject().put("Message", pair(server.markets.market(pair = call.query("pair"))))) }
        server.get("v1/trade/spot/balances") { call ->
            val user = server.accounts.user(call)
            val market = server.markets.market(id = call.query("pairId"))
            ok(
                JSONObject().put("pairId", market.id).put("userId", user.id).put("balanceAt", System.currentTimeMillis())
                    .put("fromCurrency", market.base).put("toCurrency", market.quote)
                    .put("fromBalance", wallet.balance(user.id, market.base).toPlainString()).put("toBalance", wallet.balance(user.id, market.quote).toPlainString()),
            )
        }
        server.get("v1/trade/spot/orders") { call -> ok(orders(server.accounts.user(call).id, server.markets.market(id = call.query("pairId")))) }
        server.get("v1/wallet/deposit-declaration/spot") { call ->
            ok(JSONObject().put("data", JSONObject().put("required", !declarations.containsKey(server.accounts.user(call).id))))
        }
        server.post("v1/wallet/deposit-declaration/spot") { call ->
            val user = server.accounts.user(call)
            val answers = call.body
            if (answers.optString("experience").isBlank() || answers.optString("purpose").isBlank()) throw Refusal("Answer every first-trade question.")
            if (!answers.optBoolean("riskAcknowledged") || !answers.optBoolean("confirmed")) throw Refusal("Acknowledge the risks and confirm your answers.")
            declarations[user.id] = answers
            ok(JSONObject().put("message", "First-trade answers saved."))
        }
        server.get("v1/user/platform-fees/spot") { call ->
            server.accounts.user(call)
            val market = server.markets.market(id = call.query("pairId"))
            ok(
                JSONObject().put(
                    "data",
                    JSONObject().put("pairId", market.id).put("makerFee", percent(FEE)).put("takerFee", percent(FEE))
                        .put("tds", percent(if (market.quote == "INR") TDS else BigDecimal.ZERO)),
                ),
            )
        }
        server.post("v1/trade/spot/preview") { call -> ok(preview(server.accounts.user(call).id, call.body)) }
        server.post("v1/trade/cancelOrder") { call ->
            cancel(server.accounts.user(call).id, call.body.getString("orderId"))
            ok(JSONObject().put("message", "Order cancelled."))
        }
        server.socket.onLoop { server.socket.namespace.on("connection") { args -> connected(args[0] as SocketIoSocket) } }
    }

    /** Starts matching resting orders and publishing books once a second. */
    fun open() {
        ticker.scheduleAtFixedRate(::tick, 1, 1, TimeUnit.SECONDS)
    }

    override fun close() {
        ticker.shutdownNow()
    }

    private fun pair(market: Markets.Market) = JSONObject().put("id", market.id).put("pair", market.pair)
        .put("fromCurrency", JSONObject().put("currencySymbol", market.base).put("currencyId", currencyId(market.base)))
        .put("toCurrency", JSONObject().put("currencySymbol", market.quote).put("currencyId", currencyId(market.quote)))
        .put("price", market.text(market.price)).put("tickSize", tick(market).toPlainString()).put("lotSize", lot(market).toPlainString())
        .put("amountDecimal", amountDecimals(market)).put("minTrade", minimum(market).toPlainString()).put("status", 1).put("tradeEnable", 1)

    private fun currencyId(symbol: String) = UUID.nameUUIDFromBytes(symbol.toByteArray()).toString()

    private fun tick(market: Markets.Market) = BigDecimal.ONE.movePointLeft(market.decimals)

    private fun amountDecimals(market: Markets.Market) = when {
        market.price >= 1_000 -> 5
        market.price >= 10 -> 3
        market.price >= 0.1 -> 1
        else -> 0
    }

    private fun lot(market: Markets.Market) = BigDecimal.ONE.movePointLeft(amountDecimals(market))

    private fun minimum(market: Markets.Market) = when (market.quote) {
        "USDT" -> BigDecimal("5")
        "INR" -> BigDecimal("100")
        else -> BigDecimal("0.0001")
    }

    /**
     * What the taker of [side] receives for [quantity] at [price]: a buy receives base less the fee
     * (or, on a buy under the INR buy charge, the quantity repriced at price + markup, with no fee);
     * a sell receives quote less the fee and, on INR markets, the TDS.
     */
    private fun proceeds(market: Markets.Market, side: String, price: BigDecimal, quantity: BigDecimal, markup: BigDecimal?): Proceeds {
        if (side == "buy") {
            if (markup != null) {
                val net = quantity.multiply(price).divide(price.add(markup), 8, RoundingMode.DOWN)
                return Proceeds(net, market.base, BigDecimal.ZERO, BigDecimal.ZERO)
            }
            val fee = quantity.multiply(FEE).setScale(8, RoundingMode.UP)
            return Proceeds(quantity - fee, market.base, fee, BigDecimal.ZERO)
        }
        val gross = quantity.multiply(price)
        val fee = gross.multiply(FEE).setScale(8, RoundingMode.UP)
        val tds = if (market.quote == "INR") gross.multiply(TDS).setScale(8, RoundingMode.UP) else BigDecimal.ZERO
        return Proceeds(gross - fee - tds, market.quote, fee, tds)
    }

    /** The buy charge on USDT bought with INR, in INR per USDT; other buys pay the trading fee. */
    private fun markup(market: Markets.Market, side: String) = if (side == "buy" && market.pair == "USDT_INR") MARKUP else null

    private fun proceedsJson(p: Proceeds) = JSONObject().put("net", p.net.stripTrailingZeros().toPlainString()).put("currency", p.currency)
        .put("tradeFee", p.fee.stripTrailingZeros().toPlainString()).put("tds", p.tds.stripTrailingZeros().toPlainString())

    @Synchronized
    private fun preview(userId: String, draft: JSONObject): JSONObject {
        val market = server.markets.market(id = draft.getString("pairId"))
        val side = draft.getString("side")
        val quantity = BigDecimal(draft.getString("amount"))
        val price = if (draft.getString("type") == "market") best(market, side) else BigDecimal(draft.getString("price"))
        if (quantity.signum() <= 0 || price.signum() <= 0) throw Refusal("Enter a valid amount and price.")
        val markup = markup(market, side)
        return JSONObject().put("pairId", market.id).put("userId", userId).put("draft", draft)
            .put("proceedsEstimate", proceedsJson(proceeds(market, side, price, quantity, markup)))
            .apply { if (markup != null) put("buyPricing", JSONObject().put("pair", market.pair).put("markupInr", markup.toPlainString())) }
    }

    /** The best price a [side] order would trade at now. */
    private fun best(market: Markets.Market, side: String): BigDecimal =
        levels(market, side, null).firstOrNull()?.first ?: BigDecimal(market.text(market.price))

    /**
     * The levels a [side] order can take, best first: the market makers' levels and the resting
     * orders of customers other than [userId], each with the order behind it (null for a maker level).
     */
    private fun levels(market: Markets.Market, side: String, userId: String?): List<Triple<BigDecimal, BigDecimal, Order?>> {
        val key = if (side == "buy") "asks" else "bids"
        val makers = server.markets.book(market).getJSONArray(key).let { rows ->
            List(rows.length()) { rows.getJSONArray(it).let { row -> Triple(BigDecimal(row.getString(0)), BigDecimal(row.getString(1)), null as Order?) } }
        }
        val resting = orders.filter { it.market == market && it.status == "open" && it.triggered && it.side != side && it.userId != userId && it.type != "market" }
            .map { Triple(it.price, it.remaining, it) }
        val all = makers + resting
        return if (side == "buy") all.sortedBy { it.first } else all.sortedByDescending { it.first }
    }

    /** Matches [order] as far as its price (and a market buy's budget) allows; returns the orders it touched. */
    private fun match(order: Order): Set<Order> {
        val touched = mutableSetOf<Order>()
        val marketBuy = order.type == "market" && order.side == "buy"
        for ((price, available, maker) in levels(order.market, order.side, order.userId)) {
            if (order.type != "market" && (if (order.side == "buy") price > order.price else price < order.price)) break
            var quantity = if (marketBuy) order.locked.divide(price, amountDecimals(order.market), RoundingMode.DOWN) else order.remaining
            quantity = quantity.min(available)
            if (quantity.signum() <= 0) break
            val execution = UUID.randomUUID().toString()
            fill(order, price, quantity, execution)
            touched += order
            if (maker != null) {
                fill(maker, price, quantity, execution)
                touched += maker
            }
        }
        return touched
    }

    private fun fill(order: Order, price: BigDecimal, quantity: BigDecimal, execution: String) {
        val market = order.market
        order.filled += quantity
        if (order.type == "market" && order.side == "buy") order.amount = order.filled
        // A buy releases what it held at its own price and spends at the traded price; a market
        // buy holds its budget and spends from it.
        val spent = if (order.side == "sell") quantity else quantity.multiply(price)
        val released = when {
            order.side == "sell" -> quantity
            order.type == "market" -> spent
            else -> quantity.multiply(order.price)
        }
        order.locked -= released
        wallet.reserve(order.userId, order.heldCurrency, released.negate())
        wallet.credit(order.userId, order.heldCurrency, spent.negate(), "trade")
        val proceeds = proceeds(market, order.side, price, quantity, order.markup)
        wallet.credit(order.userId, proceeds.currency, proceeds.net, "trade")
        trades += Trade(execution, order, price, quantity, proceeds, System.currentTimeMillis())
        if (order.type != "market" && order.remaining.signum() == 0) close(order, "filled")
    }

    /** Ends [order] and gives back what it still holds. */
    private fun close(order: Order, status: String) {
        order.status = status
        if (order.locked.signum() > 0) wallet.reserve(order.userId, order.heldCurrency, order.locked.negate())
        order.locked = BigDecimal.ZERO
    }

    /**
     * Checks and places one order and returns the `createResponse` payload; the account and market
     * events follow it.
     */
    @Synchronized
    private fun place(userId: String, request: JSONObject): JSONObject {
        val answer = JSONObject().put("requestId", request.optString("requestId")).put("pair", request.optString("pair"))
        fun refuse(message: String) = answer.put("success", false).put("msg", message)
        val market = runCatching { server.markets.market(id = request.optString("pair")) }.getOrNull() ?: return refuse("Unknown market.")
        val side = request.optString("type")
        val type = request.optString("orderType")
        if (side !in listOf("buy", "sell") || type !in listOf("limit", "market", "stop")) return refuse("Unsupported order type.")
        fun decimal(key: String) = request.optString(key).ifBlank { "0" }.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }
        val amount = decimal("amount") ?: return refuse("Enter a valid amount.")
        val price = if (type == "market") best(market, side) else decimal("price")?.takeIf { it.signum() > 0 } ?: return refuse("Enter a valid price.")
        val stop = decimal("stopPrice") ?: return refuse("Enter a valid stop price.")
        val budget = decimal("quoteBudget") ?: return refuse("Enter a valid total.")
        val marketBuy = type == "market" && side == "buy"
        if (marketBuy && budget.signum() <= 0 || !marketBuy && amount.signum() <= 0) return refuse("Enter a valid amount.")
        if (!marketBuy && amount.remainder(lot(market)).signum() != 0) return refuse("Amount must follow quantity step ${lot(market).toPlainString()}.")
        if (type != "market" && price.remainder(tick(market)).signum() != 0) return refuse("Price must follow tick size ${tick(market).toPlainString()}.")
        if (type == "stop" && (stop.signum() <= 0 || stop.remainder(tick(market)).signum() != 0)) return refuse("Enter a valid stop price.")
        val cost = if (marketBuy) budget else amount.multiply(price)
        if (cost < minimum(market)) return refuse("Minimum order is ${minimum(market).toPlainString()} ${market.quote}.")
        if (!declarations.containsKey(userId)) return refuse("Complete first-trade questions before placing an order.")
        val markup = markup(market, side)
        if (markup != null && request.optJSONObject("buyPricingAcceptance")?.optString("markupInr")?.toBigDecimalOrNull()?.compareTo(markup) != 0) {
            return refuse("Buy charge changed. Preview again.")
        }
        val held = if (side == "sell") amount else cost
        val heldCurrency = if (side == "sell") market.base else market.quote
        if (wallet.balance(userId, heldCurrency) < held) return refuse("Insufficient balance.")
        wallet.reserve(userId, heldCurrency, held)
        val order = Order(userId, market, side, type, price, if (marketBuy) BigDecimal.ZERO else amount, stop, held, markup)
        orders += order
        val before = trades.size
        val touched = if (order.triggered) match(order) + order else setOf(order)
        // A market order's unmatched part ends with it.
        if (type == "market") close(order, if (order.filled.signum() > 0) "filled" else "cancelled")
        announce(touched, trades.drop(before))
        return answer.put("success", true).put("orderId", order.id).put("filledQty", order.filled.toPlainString())
            .put("remainder", (if (order.status == "open") order.remaining else BigDecimal.ZERO).toPlainString())
            .put("msg", if (order.filled.signum() > 0) "Order executed" else "Order placed")
    }

    @Synchronized
    private fun cancel(userId: String, orderId: String) {
        val order = orders.firstOrNull { it.id == orderId && it.userId == userId } ?: throw Refusal("Order not found.")
        if (order.status != "open") throw Refusal("Order already ${order.status}.")
        close(order, "cancelled")
        announce(setOf(order))
    }

    @Synchronized
    private fun orders(userId: String, market: Markets.Market): JSONObject {
        val mine = orders.filter { it.userId == userId && it.market == market }
        fun rows(list: List<Order>) = JSONArray().apply { list.asReversed().forEach { put(row(it)) } }
        val history = JSONArray()
        trades.filter { it.order.userId == userId && it.order.market == market }.takeLast(50).asReversed().forEach { trade ->
            history.put(
                JSONObject().put("id", trade.id).put("orderId", trade.order.id).put("pairName", market.pair).put("type", trade.order.side)
                    .put("orderType", trade.order.type).put("price", trade.price.toPlainString()).put("filledAmount", trade.quantity.toPlainString())
                    .put("total", trade.price.multiply(trade.quantity).toPlainString()).put("netReceived", trade.proceeds.net.toPlainString())
                    .put("receivedCurrency", trade.proceeds.currency).put("fee", trade.proceeds.fee.toPlainString())
                    .put("tds", trade.proceeds.tds.toPlainString()).put("createdAt", trade.at),
            )
        }
        return JSONObject().put("pairId", market.id).put("userId", userId).put("snapshotAt", System.currentTimeMillis())
            .put("activeOrders", rows(mine.filter { it.status == "open" && it.triggered }))
            .put("stopOrders", rows(mine.filter { it.status == "open" && !it.triggered }))
            .put("tradeHistory", history)
    }

    private fun row(order: Order) = JSONObject().put("id", order.id).put("pairId", order.market.id).put("pairName", order.market.pair)
        .put("type", order.side).put("orderType", order.type).put("price", order.price.toPlainString())
        .put("amount", order.amount.toPlainString()).put("filledAmount", order.filled.toPlainString())
        .put("stopPrice", order.stopPrice.toPlainString()).put("status", order.status).put("createdAt", order.createdAt)
        .put("proceedsEstimate", proceedsJson(proceeds(order.market, order.side, order.price, order.remaining, order.markup)))

    /** The published book: the market makers' levels with the customers' resting orders added. */
    private fun book(market: Markets.Market): JSONObject {
        val book = server.markets.book(market)
        for ((key, side) in listOf("bids" to "buy", "asks" to "sell")) {
            val levels = sortedMapOf<BigDecimal, BigDecimal>()
            book.getJSONArray(key).let { rows -> for (i in 0 until rows.length()) rows.getJSONArray(i).let { levels[BigDecimal(it.getString(0))] = BigDecimal(it.getString(1)) } }
            orders.filter { it.market == market && it.status == "open" && it.triggered && it.side == side && it.type != "market" }
                .forEach { levels.merge(it.price, it.remaining, BigDecimal::add) }
            val sorted = if (side == "buy") levels.entries.reversed() else levels.entries.toList()
            book.put(key, JSONArray().apply { sorted.forEach { put(JSONArray().put(it.key.toPlainString()).put(it.value.toPlainString())) } })
        }
        return book
    }

    private fun publicTrades(list: List<Trade>) = JSONArray().apply {
        list.distinctBy { it.id }.forEach { put(JSONObject().put("id", it.id).put("price", it.price.toPlainString()).put("amount", it.quantity.toPlainString()).put("side", it.order.side).put("time", it.at)) }
    }

    /** Tells the owners of [touched] orders and the watchers of their pairs. Runs under the lock. */
    private fun announce(touched: Set<Order>, recent: List<Trade> = emptyList()) {
        val events = touched.map { order ->
            Triple("user:${order.userId}", "spot:order", JSONObject().put("pairId", order.market.id).put("orderId", order.id).put("status", order.status))
        } + touched.map { it.userId to it.market }.distinct().map { (user, market) ->
            Triple("user:$user", "spot:balance", JSONObject().put("pairId", market.id))
        } + recent.groupBy { it.order.market }.map { (market, list) ->
            Triple("pair:${market.id}", "spot:trades", JSONObject().put("pairId", market.id).put("trades", publicTrades(list)))
        } + touched.map { it.market }.distinct().map { Triple("pair:${it.id}", "spot:book", book(it)) }
        server.socket.onLoop { events.forEach { (room, event, payload) -> server.socket.namespace.broadcast(room, event, payload) } }
    }

    /** Once a second: starts crossed stop orders, matches resting orders again and publishes the watched books. */
    @Synchronized
    fun tick() {
        val before = trades.size
        val touched = mutableSetOf<Order>()
        for (order in orders.filter { it.status == "open" }) {
            if (!order.triggered) {
                val price = BigDecimal(order.market.text(order.market.price))
                if (if (order.stopAbove) price < order.stopPrice else price > order.stopPrice) continue
                order.triggered = true
                touched += order
            }
            touched += match(order)
        }
        announce(touched, trades.drop(before))
        val books = watched.map { server.markets.market(id = it) }.filter { market -> touched.none { it.market == market } }.map(::book)
        server.socket.onLoop { books.forEach { server.socket.namespace.broadcast("pair:${it.getString("pairId")}", "spot:book", it) } }
    }

    /** The customer behind a socket's session cookie, or null. */
    private fun cookieUser(socket: SocketIoSocket): Accounts.Account? {
        val cookies = socket.initialHeaders.entries.filter { it.key.equals("Cookie", true) }.flatMap { it.value }
        val token = cookies.flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("gabbar-customer-session=") || it.startsWith("__Host-gabbar-customer-session=") }
            ?.substringAfter('=')
        return server.accounts.holder(token)
    }

    /** Socket events, on the socket thread. A named user must be the one the session cookie belongs to. */
    private fun connected(socket: SocketIoSocket) {
        fun signedIn(data: JSONObject): String? {
            val user = cookieUser(socket)?.id
            if (user == null || user != data.optString("userId")) {
                socket.send("spot:session-expired", JSONObject())
                return null
            }
            socket.joinRoom("user:$user")
            return user
        }
        socket.on("join") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val market = runCatching { server.markets.market(id = data.optString("pairId")) }.getOrNull() ?: return@on
            val user = if (data.optString("userId") == "guest") "guest" else signedIn(data) ?: return@on
            socket.joinRoom("pair:${market.id}")
            watched += market.id
            val (book, recent) = synchronized(this) { book(market) to publicTrades(trades.filter { it.order.market == market }.takeLast(40).asReversed()) }
            socket.send("joined", JSONObject().put("pairId", market.id).put("userId", user))
            socket.send("spot:book", book)
            socket.send("spot:trades", JSONObject().put("pairId", market.id).put("snapshot", true).put("trades", recent))
        }
        socket.on("userEmit") { args -> (args.firstOrNull() as? JSONObject)?.let(::signedIn) }
        socket.on("createOrder") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val user = signedIn(data) ?: return@on
            socket.send("createResponse", place(user, data))
        }
    }

    private companion object {
        val FEE = BigDecimal("0.001")
        val TDS = BigDecimal("0.01")
        val MARKUP = BigDecimal("0.50")

        fun percent(rate: BigDecimal) = rate.movePointRight(2).stripTrailingZeros().toPlainString()
    }
}

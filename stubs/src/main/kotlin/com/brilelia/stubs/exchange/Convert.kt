// The exchange's convert desk: every listed currency converts to and from USDT at the current market
// prices (through the wallet's USD values). A quote holds for 15 seconds and is used once; executing
// it moves the wallet balances and writes both legs to the "convert" history. A limit conversion holds
// its amount until the market reaches its rate (checked whenever the orders are read) or it is
// cancelled.
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class Convert(private val server: ExchangeServer) {
    class Quote(val userId: String, val from: String, val to: String, val amount: BigDecimal, val receive: BigDecimal, val expiresAt: Long)

    class Order(val id: String, val userId: String, val from: String, val to: String, val amount: BigDecimal, val price: BigDecimal, val maturity: Instant) {
        var status = "open"
        /** What the order pays out in [to] once it fills, after the fee. */
        val receive: BigDecimal get() = net(amount.divide(price, SCALE, RoundingMode.DOWN), to).first
    }

    private val quotes = ConcurrentHashMap<String, Quote>()
    val orders = ConcurrentHashMap<String, Order>()

    init {
        server.get("v2/convert/pair/list") {
            val list = JSONArray()
            server.markets.currencies().filter { it != "USDT" }.forEach { list.put(JSONObject().put("fromCurrency", currency(it)).put("toCurrency", currency("USDT"))) }
            ok(JSONObject().put("list", list))
        }
        server.post("v2/convert/active-orders") { call -> ok(JSONObject().put("list", open(server.accounts.user(call).id))) }
        server.get("v2/mobile/convert/orders") { call -> ok(JSONObject().put("list", open(server.accounts.user(call).id))) }
        server.post("v2/mobile/convert/request") { call -> request(server.accounts.user(call).id, call.body) }
        server.post("v2/mobile/convert/cancel") { call ->
            val user = server.accounts.user(call).id
            val order = orders[call.body.getString("orderId")]?.takeIf { it.userId == user && it.status == "open" } ?: throw Refusal("Order not found.")
            synchronized(order) {
                if (order.status != "open") throw Refusal("Order not found.")
                server.wallet.reserve(user, order.from, order.amount.negate())
                order.status = "cancelled"
            }
            ok(JSONObject().put("message", "Order cancelled; ${plain(order.amount)} ${order.from} released."))
        }
    }

    private fun request(user: String, body: JSONObject): MockResponse {
        val from = body.getString("fromCoin")
        val to = body.getString("toCoin")
        val amount = BigDecimal(body.getString("requestAmount"))
        if (from == to || listOf(from, to).any { it !in server.markets.currencies() } || "USDT" !in listOf(from, to)) throw Refusal("Unsupported conversion pair.")
        if (amount.signum() <= 0) throw Refusal("Enter an amount above zero.")
        return when (body.getString("orderType")) {
            "requestQuote" -> {
                val (receive, fee, tax) = net(amount * rate(from, to), to)
                val id = UUID.randomUUID().toString()
                val quote = Quote(user, from, to, amount, receive, System.currentTimeMillis() + QUOTE_MS).also { quotes[id] = it }
                ok(JSONObject().put("data", JSONObject().put("quoteId", id).put("requestAmount", plain(amount)).put("convertRecAmount", plain(receive))
                    .put("feeAmt", plain(fee)).put("TDSAmt", plain(tax)).put("expiresAt", quote.expiresAt)))
            }
            "market" -> {
                val quote = quotes.remove(body.getString("quoteId"))?.takeIf { it.userId == user } ?: throw Refusal("Quote not found. Request a new quote.")
                if (quote.expiresAt <= System.currentTimeMillis()) throw Refusal("Quote expired. Request a new quote.")
                if (quote.from != from || quote.to != to || quote.amount.compareTo(amount) != 0) throw Refusal("The request does not match the quote.")
                server.wallet.credit(user, from, amount.negate(), "convert")
                server.wallet.credit(user, to, quote.receive, "convert")
                ok(JSONObject().put("message", "Converted ${plain(amount)} $from to ${plain(quote.receive)} $to."))
            }
            "limit" -> {
                val price = BigDecimal(body.getString("convertPrice"))
                if (price.signum() <= 0) throw Refusal("Enter a target rate above zero.")
                server.wallet.reserve(user, from, amount)
                val order = Order(UUID.randomUUID().toString(), user, from, to, amount, price, Instant.now().plusSeconds(30L * 24 * 3600))
                orders[order.id] = order
                ok(JSONObject().put("message", "Limit conversion placed; ${plain(amount)} $from reserved."))
            }
            else -> throw Refusal("Unknown order type.")
        }
    }

    /** The account's open limit conversions, after filling those whose rate the market has reached. */
    private fun open(user: String): JSONArray {
        val list = JSONArray()
        orders.values.filter { it.userId == user }.sortedBy { it.maturity }.forEach { order ->
            synchronized(order) {
                // The price of one [to] in [from] at or below the target fills the order.
                if (order.status == "open" && rate(order.to, order.from) <= order.price) {
                    server.wallet.reserve(user, order.from, order.amount.negate())
                    server.wallet.credit(user, order.from, order.amount.negate(), "convert")
                    server.wallet.credit(user, order.to, order.receive, "convert")
                    order.status = "filled"
                }
            }
            if (order.status == "open") {
                list.put(
                    JSONObject().put("id", order.id).put("pair", "${order.from}/${order.to}").put("requestAmount", plain(order.amount))
                        .put("from", order.from).put("to", order.to).put("convertedTo", plain(order.receive)).put("status", order.status)
                        .put("conversionRate", plain(order.price)).put("maturityTime", order.maturity.toString()),
                )
            }
        }
        return list
    }

    /** How many [to] one [from] buys now. */
    private fun rate(from: String, to: String): BigDecimal = server.wallet.usd(from).divide(server.wallet.usd(to), SCALE, RoundingMode.HALF_UP)

    private fun currency(symbol: String) = JSONObject().put("currencySymbol", symbol).put("image", "")

    private companion object {
        const val SCALE = 8
        const val QUOTE_MS = 15_000L
        val FEE: BigDecimal = BigDecimal("0.002")
        /** TDS withheld when crypto is sold for INR. */
        val TDS: BigDecimal = BigDecimal("0.01")

        /** What [gross] of [to] pays out, with the fee and tax taken from it. */
        fun net(gross: BigDecimal, to: String): Triple<BigDecimal, BigDecimal, BigDecimal> {
            val fee = (gross * FEE).setScale(SCALE, RoundingMode.UP)
            val tax = if (to == "INR") (gross * TDS).setScale(SCALE, RoundingMode.UP) else BigDecimal.ZERO
            return Triple(gross.setScale(SCALE, RoundingMode.DOWN) - fee - tax, fee, tax)
        }

        fun plain(value: BigDecimal): String = value.stripTrailingZeros().toPlainString()
    }
}

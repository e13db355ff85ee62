// The exchange's express buy/sell: its P2P pair list (every currency with an INR market, as
// "CRYPTO_INR", in one group per fiat currency), live rates for an amount taken from the P2P
// advertisements in P2p.kt (the best one that fits, once per payment method, as every
// advertisement takes each), and an order submitted on a rate, placed as a P2P order.
package com.brilelia.stubs.exchange

import java.math.RoundingMode
import org.json.JSONArray
import org.json.JSONObject

class Express(private val server: ExchangeServer) {
    init {
        server.get("v1/p2p/getallPairs") {
            val pairs = JSONArray()
            server.markets.currencies().filter { it != "INR" && runCatching { server.markets.market(pair = "${it}_INR") }.isSuccess }
                .forEach { pairs.put(JSONObject().put("pair", "${it}_INR")) }
            ok(JSONObject().put("data", JSONArray().put(JSONObject().put("fiat", "INR").put("pairs", pairs))))
        }
        server.post("v1/express/get-rates") { call ->
            val user = server.accounts.user(call).id
            val rates = rates(user, call.body)
            val response = JSONObject().put("data", JSONArray(rates.map { it.second }))
            if (rates.isEmpty()) response.put("availability", availability(user, call.body))
            ok(response)
        }
        server.post("v1/express/submit-order") { call ->
            val user = server.accounts.user(call).id
            val body = call.body
            // The rate is taken afresh; the P2P order checks the price the user saw.
            val (ad, rate) = rates(user, body).firstOrNull { it.second.getString("paymentMethod") == body.optString("paymentMethod") }
                ?: throw Refusal("This offer is no longer available. Get new offers.")
            val order = server.p2p.place(
                user,
                JSONObject().put("orderId", ad.id).put("orderType", body.getString("action")).put("expectedPrice", body.optString("expectedPrice"))
                    .put("totalPrice", rate.getString("cryptoAmount")).put("price", rate.getString("fiatAmount")).put("paymentId", body.optString("paymentId")),
            )
            ok(JSONObject().put("data", JSONObject().put("orderNo", order.orderNo)))
        }
    }

    /** Advertisements a taker on [side] can trade on the pair: a buyer's cheapest first, a seller's best price first. */
    private fun candidates(user: String, side: String, body: JSONObject): List<P2p.Ad> {
        val pair = "${body.getString("crypto")}_${body.getString("fiat")}"
        return server.p2p.ads.values.filter {
            it.status == 1 && it.mode == "Online" && it.side != side && it.pair == pair && it.userId != user && it.available.signum() > 0
        }.sortedBy { if (side == "buy") it.price else it.price.negate() }
    }

    private fun rates(user: String, body: JSONObject): List<Pair<P2p.Ad, JSONObject>> {
        val side = body.getString("action").takeIf { it in setOf("buy", "sell") } ?: throw Refusal("Choose buy or sell.")
        val amount = body.optString("amount").toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw Refusal("Enter an amount above zero.")
        val best = candidates(user, side, body).firstNotNullOfOrNull { ad ->
            val quantity = if (body.optString("amountType") == "crypto") amount else amount.divide(ad.price, 6, RoundingMode.DOWN)
            val fiat = quantity.multiply(ad.price).setScale(2, RoundingMode.HALF_UP)
            if (quantity.signum() > 0 && fiat >= ad.min && fiat <= ad.max && quantity <= ad.available) Triple(ad, quantity, fiat) else null
        } ?: return emptyList()
        val (ad, quantity, fiat) = best
        return METHODS.map { method ->
            ad to JSONObject().put("paymentMethod", method).put("price", ad.price.toPlainString()).put("cryptoAmount", quantity.toPlainString())
                .put("fiatAmount", fiat.toPlainString()).put("advertiser", ad.name).put("timeLimit", ad.timeLimit)
        }
    }

    /** Why no rate fits: no advertisement on the pair, or the amount (with the best one's lowest amount suggested). */
    private fun availability(user: String, body: JSONObject): JSONObject {
        val ad = candidates(user, body.getString("action"), body).firstOrNull() ?: return JSONObject().put("reason", "pair")
        val suggested = if (body.optString("amountType") == "crypto") ad.min.divide(ad.price, 6, RoundingMode.UP) else ad.min
        return JSONObject().put("reason", "amount").put("suggestedAmount", suggested.toPlainString())
    }

    private companion object {
        /** The payment types of the users' receiving methods (Funding.kt). */
        val METHODS = listOf("Bank", "UPI")
    }
}

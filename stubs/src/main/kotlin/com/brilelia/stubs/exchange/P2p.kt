// The exchange's P2P trading (its pair list is served by Express.kt, payment screenshots and the
// users' receiving methods by Funding.kt): merchants' advertisements (a side, a price in INR, fiat
// limits, the crypto on offer, online or offline), orders taken on them that go from placed (the
// buyer pays into one of the platform's payment methods) through paid (with an uploaded screenshot)
// to released or cancelled, appeals with support requests, order chat, feedback, merchant profiles
// and statistics, and each user's own advertisements. A sell advertisement holds its crypto in the
// merchant's wallet; a taker who sells has theirs held when the order is placed; a release pays the
// seller's held crypto to the buyer. The counterparty's side (a merchant releasing, chatting) is
// played by tests and the start through [P2p.advertise], [P2p.release] and [P2p.chat].
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class P2p(private val server: ExchangeServer) {
    /** [side] is the merchant's: a "sell" advertisement offers crypto to buyers. */
    class Ad(
        val id: String,
        val userId: String,
        val name: String,
        val side: String,
        val pair: String,
        val price: BigDecimal,
        val min: BigDecimal,
        val max: BigDecimal,
        var available: BigDecimal,
        val timeLimit: Int,
        val created: Instant,
    ) {
        var status = 1
        var mode = "Online"
        val base get() = pair.substringBefore('_')
    }

    /** Status 3 in progress, 1 completed, 2 cancelled; step 10 awaiting payment, 20 paid, 4 released. */
    class Order(val orderNo: String, val ad: Ad, val buyer: String, val seller: String, val quantity: BigDecimal, val fiat: BigDecimal, val created: Instant) {
        var status = 3
        var verifyStep = 10
        val paid = JSONObject()
        val chat = mutableListOf<JSONObject>()
        val feedback = mutableListOf<JSONObject>()
        val appeals = mutableListOf<JSONObject>()
        fun party(userId: String) = userId == buyer || userId == seller
    }

    val ads = ConcurrentHashMap<String, Ad>()
    val orders = ConcurrentHashMap<String, Order>()

    private val numbers = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1000)

    init {
        server.post("v1/p2p/getallOrders") { call -> ok(JSONObject().put("data", JSONArray(offers(call.body)))) }
        server.get("v2/mobile/p2p/payment-methods") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", JSONArray(PLATFORM_METHODS.map { JSONObject(it.toString()) })))
        }
        server.post("v1/p2p/getp2puserAllOrders") { call ->
            val user = server.accounts.user(call).id
            val mine = orders.values.filter { it.party(user) }.sortedByDescending { it.created }
            ok(JSONObject().put("data", JSONArray(mine.map { json(it) })))
        }
        server.post("v1/p2p/getp2puserOrders") { call ->
            val order = order(server.accounts.user(call).id, call.body)
            ok(JSONObject().put("data", JSONObject().put("orderDetails", JSONArray().put(json(order)))))
        }
        server.post("v1/p2p/getappealHistory") { call ->
            val order = order(server.accounts.user(call).id, call.body)
            ok(JSONObject().put("data", synchronized(this) { JSONArray(order.appeals.map { JSONObject(it.toString()) }) }))
        }
        server.post("v1/p2p/submitOrder") { call ->
            val user = server.accounts.user(call).id
            if (call.body.has("orderNo")) ok(JSONObject().put("message", markPaid(user, call.body)))
            else place(user, call.body).let { ok(JSONObject().put("data", JSONObject().put("orderNo", it.orderNo)).put("message", "Order placed. Pay within ${it.ad.timeLimit} minutes.")) }
        }
        server.post("v1/p2p/orderReleased") { call -> ok(JSONObject().put("message", release(server.accounts.user(call).id, call.body.getString("orderNo")))) }
        server.post("v1/p2p/cancelOrder") { call -> ok(JSONObject().put("message", cancel(server.accounts.user(call).id, call.body))) }
        server.post("v1/p2p/createAppeal") { call -> ok(JSONObject().put("message", appeal(server.accounts.user(call).id, call.body))) }
        server.post("v1/p2p/cancelAppeal") { call -> ok(JSONObject().put("message", cancelAppeal(server.accounts.user(call).id, call.body))) }
        server.post("v1/p2p/helpcenterAppeal") { call -> ok(JSONObject().put("message", support(server.accounts.user(call).id, call.body))) }
        server.post("v1/p2p/submitChatMessage") { call ->
            ok(JSONObject().put("message", chat(server.accounts.user(call).id, call.body.getString("orderNo"), call.body.optString("chattingMsg"))))
        }
        server.post("v1/p2p/createFeedback") { call -> ok(JSONObject().put("message", feedback(server.accounts.user(call).id, call.body))) }
        server.post("v1/p2p/advertiserDet") { call ->
            server.accounts.user(call)
            val id = call.body.getString("advertiserNo")
            val first = ads.values.filter { it.userId == id }.minByOrNull { it.created } ?: throw Refusal("Advertiser not found.")
            ok(JSONObject().put("data", JSONObject().put("userId", id).put("username", first.name).put("registerOn", first.created.toString())))
        }
        server.get("v1/p2p/getmyOrderDetails") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", stats(call.query("advertiserNo").orEmpty())))
        }
        server.post("v1/p2p/getfeedbackDetails") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", feedbackFor(call.body.getString("advertiserNo"))))
        }
        server.post("v1/p2p/getallMyads") { call ->
            val user = server.accounts.user(call).id
            val mine = ads.values.filter { it.userId == user }.sortedByDescending { it.created }
            val offset = call.body.optInt("offset")
            val page = mine.drop(offset).take(call.body.optInt("limit", 20))
            ok(JSONObject().put("data", JSONArray(page.map { json(it) })).put("total", mine.size))
        }
        server.get("v1/p2p/adPublishingEligibility") { call -> ok(JSONObject().put("data", eligibility(server.accounts.user(call)))) }
        server.post("v1/p2p/changeAdStatus") { call ->
            val account = server.accounts.user(call)
            val ad = own(account.id, call.body.getString("orderId"))
            synchronized(this) {
                if (ad.status != 1 && !eligibility(account).getBoolean("eligible")) throw Refusal("Meet the publishing requirements before activating.")
                ad.status = if (ad.status == 1) 0 else 1
            }
            ok(JSONObject().put("message", if (ad.status == 1) "Advertisement activated." else "Advertisement deactivated."))
        }
        server.post("v1/p2p/changeMode") { call ->
            val ad = own(server.accounts.user(call).id, call.body.getString("modeId"))
            synchronized(this) {
                if (ad.status != 1) throw Refusal("Activate the advertisement first.")
                ad.mode = if (ad.mode == "Online") "Offline" else "Online"
            }
            ok(JSONObject().put("message", "Advertisement is now ${ad.mode.lowercase()}."))
        }
        server.post("v1/p2p/deletemyAds") { call ->
            val ad = own(server.accounts.user(call).id, call.body.getString("orderId"))
            synchronized(this) {
                if (orders.values.any { it.ad === ad && it.status == 3 }) throw Refusal("Resolve this advertisement's pending trades first.")
                ads.remove(ad.id)
                // What a sell advertisement still holds is released in the merchant's wallet.
                if (ad.side == "sell") server.wallet.reserve(ad.userId, ad.base, ad.available.negate())
            }
            ok(JSONObject().put("message", "Advertisement removed."))
        }
    }

    /** Publishes an advertisement for [account]; a sell one holds [available] in its wallet. */
    @Synchronized
    fun advertise(account: Accounts.Account, side: String, pair: String, price: String, min: String, max: String, available: String, timeLimit: Int = 15): Ad {
        require(side in setOf("buy", "sell"))
        server.markets.market(pair = pair)
        val ad = Ad(UUID.randomUUID().toString(), account.id, account.username, side, pair, BigDecimal(price), BigDecimal(min), BigDecimal(max), BigDecimal(available), timeLimit, Instant.now())
        if (side == "sell") server.wallet.reserve(account.id, ad.base, ad.available)
        ads[ad.id] = ad
        return ad
    }

    private fun offers(body: JSONObject): List<JSONObject> {
        val side = body.getString("orderType")
        val pair = body.optString("pair")
        val fiat = body.optString("searchprice").toBigDecimalOrNull()
        // A buyer sees sell advertisements, cheapest first; a seller sees buy advertisements, best price first.
        val matching = ads.values.filter {
            it.status == 1 && it.mode == "Online" && it.side != side && it.available.signum() > 0 &&
                (pair.isBlank() || it.pair == pair) && (fiat == null || fiat in it.min..it.max)
        }.sortedBy { if (side == "buy") it.price else it.price.negate() }
        return matching.drop(body.optInt("offset")).take(body.optInt("limit", 30)).map { ad ->
            json(ad).put("userId", ad.userId).put("nickName", ad.name).put("username", ad.name).put("amount", ad.available.toPlainString())
        }
    }

    /** Places [user]'s order on an advertisement (also for express orders, Express.kt). */
    @Synchronized
    fun place(user: String, body: JSONObject): Order {
        val ad = ads[body.getString("orderId")] ?: throw Refusal("Advertisement not found.")
        val side = body.getString("orderType")
        if (ad.status != 1 || ad.mode != "Online") throw Refusal("This advertisement is not available.")
        if (ad.userId == user) throw Refusal("You cannot trade on your own advertisement.")
        if (side == ad.side || side !in setOf("buy", "sell")) throw Refusal("This advertisement takes ${if (ad.side == "sell") "buy" else "sell"} orders.")
        if (BigDecimal(body.getString("expectedPrice")).compareTo(ad.price) != 0) throw Refusal("The price changed. Review the offer again.")
        val quantity = BigDecimal(body.getString("totalPrice"))
        if (quantity.signum() <= 0) throw Refusal("Enter a quantity above zero.")
        val fiat = quantity.multiply(ad.price).setScale(2, RoundingMode.HALF_UP)
        if (BigDecimal(body.getString("price")).compareTo(fiat) != 0) throw Refusal("The order total does not match the price.")
        if (fiat < ad.min || fiat > ad.max) throw Refusal("The order total must be between ${ad.min.toPlainString()} and ${ad.max.toPlainString()} INR.")
        if (quantity > ad.available) throw Refusal("Only ${ad.available.toPlainString()} ${ad.base} is available on this advertisement.")
        if (side == "sell") {
            val payout = body.optString("paymentId")
            if (receivingMethods(user).none { it.getString("_id") == payout }) throw Refusal("Choose your verified receiving method.")
            // The taker's crypto is held for the order.
            server.wallet.reserve(user, ad.base, quantity)
        }
        ad.available -= quantity
        val buyer = if (side == "buy") user else ad.userId
        val seller = if (side == "buy") ad.userId else user
        val order = Order(numbers.incrementAndGet().toString(), ad, buyer, seller, quantity, fiat, Instant.now())
        if (side == "sell") order.paid.put("payoutId", body.getString("paymentId"))
        orders[order.orderNo] = order
        return order
    }

    @Synchronized
    private fun markPaid(user: String, body: JSONObject): String {
        val order = order(user, body)
        if (user != order.buyer) throw Refusal("Only the buyer marks the payment sent.")
        if (order.status != 3 || order.verifyStep != 10) throw Refusal("This order is not awaiting payment.")
        val method = body.optString("paymentId")
        if (PLATFORM_METHODS.none { it.getString("id") == method }) throw Refusal("Choose the payment method you paid with.")
        val proof = server.funding.proofs[body.optString("attachment")]?.takeIf { it.userId == user && !it.used }
            ?: throw Refusal("Upload the payment screenshot first.")
        proof.used = true
        order.paid.put("paymentId", method).put("adminMethodId", body.optString("adminMethodId"))
            .put("utr", body.optString("utr")).put("attachment", body.getString("attachment"))
        order.verifyStep = 20
        return "Payment marked as sent. The seller releases the crypto once it arrives."
    }

    /** The seller confirms the payment arrived: the buyer gets the crypto. Tests call it for a merchant. */
    @Synchronized
    fun release(user: String, orderNo: String): String {
        val order = order(user, JSONObject().put("orderNo", orderNo))
        if (user != order.seller) throw Refusal("Only the seller releases the crypto.")
        if (order.status != 3 || order.verifyStep != 20) throw Refusal("The buyer has not marked this order paid.")
        // The seller's held crypto goes to the buyer.
        server.wallet.reserve(order.seller, order.ad.base, order.quantity.negate())
        server.wallet.credit(order.seller, order.ad.base, order.quantity.negate(), "p2p")
        server.wallet.credit(order.buyer, order.ad.base, order.quantity, "p2p")
        order.status = 1
        order.verifyStep = 4
        // A release settles any open appeal.
        order.appeals.forEach { if (it.getInt("status") == 1) it.put("status", 2) }
        return "Crypto released."
    }

    @Synchronized
    private fun cancel(user: String, body: JSONObject): String {
        val order = order(user, body)
        if (user != order.buyer) throw Refusal("Only the buyer can cancel an order.")
        if (order.status != 3 || order.verifyStep != 10) throw Refusal("Only an unpaid order can be cancelled.")
        order.status = 2
        order.verifyStep = 0
        order.paid.put("cancelReason", body.optString("reason"))
        // The crypto held for the order goes back where it came from.
        order.ad.available += order.quantity
        if (order.seller != order.ad.userId) server.wallet.reserve(order.seller, order.ad.base, order.quantity.negate())
        return "Order cancelled."
    }

    @Synchronized
    private fun appeal(user: String, body: JSONObject): String {
        val order = order(user, body)
        if (order.status != 3) throw Refusal("Only an order in progress can be appealed.")
        if (order.appeals.any { it.getInt("status") == 1 }) throw Refusal("This order already has an open appeal.")
        val reason = body.optString("reasonAppeal").trim().ifBlank { throw Refusal("Give a reason for the appeal.") }
        order.appeals.add(
            JSONObject().put("appealCode", "AP${order.orderNo}-${order.appeals.size + 1}").put("orderNo", order.orderNo).put("userId", user)
                .put("reason", reason).put("description", body.optString("description")).put("attachment", body.optString("attachment"))
                .put("status", 1).put("createdDate", Instant.now().toString()),
        )
        return "Appeal submitted. Support will review this order."
    }

    @Synchronized
    private fun cancelAppeal(user: String, body: JSONObject): String {
        val appeal = order(user, body).appeals.firstOrNull { it.getInt("status") == 1 && it.getString("userId") == user }
            ?: throw Refusal("You have no open appeal on this order.")
        appeal.put("status", 2)
        return "Appeal closed."
    }

    @Synchronized
    private fun support(user: String, body: JSONObject): String {
        val order = order(user, body)
        val appeal = order.appeals.firstOrNull { it.getInt("status") == 1 } ?: throw Refusal("Support requests need an open appeal.")
        val text = body.optString("supportMessage").trim().ifBlank { throw Refusal("Write your message to support.") }
        appeal.put(if (user == order.buyer) "helpbuyer" else "helpseller", JSONObject().put("description", text).put("dateTime", Instant.now().toString()))
        return "Support request sent."
    }

    /** Adds [text] from [user] to the order's chat. Tests call it for a merchant. */
    @Synchronized
    fun chat(user: String, orderNo: String, text: String): String {
        val order = order(user, JSONObject().put("orderNo", orderNo))
        if (order.status != 3) throw Refusal("Chat is closed for this order.")
        if (text.trim().length !in 1..500) throw Refusal("Messages are 1 to 500 characters.")
        order.chat.add(JSONObject().put("userId", user).put("chattingMsg", text.trim()).put("dateTime", Instant.now().toString()))
        return "Message sent."
    }

    @Synchronized
    private fun feedback(user: String, body: JSONObject): String {
        val order = order(user, body)
        if (order.status != 1 || order.verifyStep != 4) throw Refusal("Feedback opens once the trade completes.")
        val other = if (user == order.buyer) order.seller else order.buyer
        if (body.getString("toUserId") != other) throw Refusal("Feedback goes to your counterparty.")
        if (order.feedback.any { it.getString("fromUserId") == user }) throw Refusal("Feedback already saved for this order.")
        val type = body.getString("type").takeIf { it in setOf("positive", "negative") } ?: throw Refusal("Choose positive or negative.")
        order.feedback.add(
            JSONObject().put("fromUserId", user).put("toUserId", other).put("feedBackStatus", if (type == "positive") 1 else 0)
                .put("description", body.optString("description").take(1_000)).put("createdDate", Instant.now().toString()),
        )
        return "Feedback saved."
    }

    private fun stats(id: String): JSONObject {
        val mine = orders.values.filter { it.party(id) }
        val month = mine.filter { it.created > Instant.now().minus(Duration.ofDays(30)) }
        val completed = month.count { it.status == 1 }
        val rate = if (month.isEmpty()) BigDecimal.ZERO else BigDecimal(completed * 100).divide(BigDecimal(month.size), 2, RoundingMode.HALF_UP)
        return JSONObject().put("userId", id).put("totaltradesCounts", mine.size).put("totalbuyCounts", mine.count { it.buyer == id })
            .put("totalsellCounts", mine.count { it.seller == id }).put("monthtradeCounts", month.size).put("completedordersCounts", completed)
            .put("completionRate", rate.toPlainString())
    }

    @Synchronized
    private fun feedbackFor(id: String): JSONObject {
        val rows = orders.values.flatMap { it.feedback }.filter { it.getString("toUserId") == id }.sortedByDescending { it.getString("createdDate") }
        return JSONObject().put("positiveCount", rows.count { it.getInt("feedBackStatus") == 1 })
            .put("negativeCount", rows.count { it.getInt("feedBackStatus") != 1 }).put("totalfeedback", JSONArray(rows))
    }

    private fun eligibility(account: Accounts.Account): JSONObject {
        val requirements = listOf(
            "Identity verification complete" to (account.kycStatus == 1),
            "A verified receiving method" to receivingMethods(account.id).isNotEmpty(),
        )
        return JSONObject().put("eligible", requirements.all { it.second })
            .put("requirements", JSONArray(requirements.map { (label, met) -> JSONObject().put("label", label).put("met", met) }))
    }

    /** The user's payment methods enabled for P2P (status 1), kept by Funding.kt. */
    private fun receivingMethods(user: String): List<JSONObject> =
        server.funding.paymentMethods[user]?.let { synchronized(it) { it.filter { method -> method.getInt("status") == 1 } } }.orEmpty()

    private fun order(user: String, body: JSONObject): Order =
        orders[body.getString("orderNo")]?.takeIf { it.party(user) } ?: throw Refusal("Order not found.")

    private fun own(user: String, id: String): Ad = ads[id]?.takeIf { it.userId == user } ?: throw Refusal("Advertisement not found.")

    private fun json(ad: Ad) = JSONObject().put("id", ad.id).put("orderType", ad.side).put("pairName", ad.pair).put("status", ad.status)
        .put("orderMode", ad.mode).put("price", ad.price.toPlainString()).put("usdtPrice", ad.available.toPlainString())
        .put("minAmt", ad.min.toPlainString()).put("maxAmt", ad.max.toPlainString()).put("timeLimit", ad.timeLimit)

    @Synchronized
    private fun json(order: Order) = JSONObject(order.paid.toString()).put("orderNo", order.orderNo).put("pairName", order.ad.pair)
        .put("price", order.fiat.toPlainString()).put("quantity", order.quantity.toPlainString()).put("cryptoAmt", order.quantity.toPlainString())
        .put("status", order.status).put("verifyStep", order.verifyStep).put("buyerUserId", order.buyer).put("sellerUserId", order.seller)
        .put("orderEndDate", order.created.plus(Duration.ofMinutes(order.ad.timeLimit.toLong())).toString())
        .put("paymentEndDate", order.created.plus(Duration.ofMinutes(order.ad.timeLimit * 2L)).toString())
        .put("chatAvailable", order.status == 3).put("chattingHistory", JSONArray(order.chat.map { JSONObject(it.toString()) }))
        .put("feedbackDet", JSONArray(order.feedback.map { JSONObject(it.toString()) }))

    private companion object {
        /** The platform's collection accounts that buyers pay into. */
        val PLATFORM_METHODS = listOf(
            JSONObject().put("id", "platform-imps").put("name", "IMPS bank transfer").put("bankName", "State Bank of India")
                .put("accountName", "Exchange P2P Escrow").put("accountNumber", "30211457788").put("swiftIFSCCode", "SBIN0001234"),
            JSONObject().put("id", "platform-upi").put("name", "UPI").put("upiID", "p2p.escrow@sbi"),
        )
    }
}

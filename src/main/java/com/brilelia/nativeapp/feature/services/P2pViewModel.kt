/*
 * Holds all P2P trading state in one StateFlow and fills it from server calls for own
 * advertisements, trading pairs, orders, offers, order detail, payment methods and feedback.
 * Public operations run through request with the session token, and writes back into state are
 * guarded by current(token), so replies that arrive after the account changed are dropped.
 * Separate counters for ads, merchant and offers are bumped when a view is closed, reopened or
 * reset, and a copy captured before the call must still match before writing, so late replies of
 * an older listing are discarded. conversationRevision plays the same role for background order
 * refreshes. The uncertain flag stays raised once status sets it and blocks ad changes, order
 * placement, feedback and order actions until reviewed or reset clears it.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import android.net.Uri
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class P2pViewModel(application: Application) : AccountFeatureModel(application) {
    internal val mutable = MutableStateFlow(P2pState())
    val state: StateFlow<P2pState> = mutable.asStateFlow()
    private var adsRevision = 0
    /**
     * Discard counter for the merchant view, bumped by closeMerchant and reset like the other two.
     */
    internal var merchantRevision = 0
    private var offerRevision = 0
    init { observeAccount() }
    /**
     * All three counters are bumped before the state is cleared, so replies still in flight for
     * the previous account fail their revision checks.
     */
    override fun reset() { offerRevision += 1; merchantRevision += 1; adsRevision += 1; mutable.value = P2pState() }
    /**
     * uncertain is ORed with its old value, so a later call passing false cannot lower it; only
     * reviewed or reset does.
     */
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) =
        mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    override fun finish() = mutable.update { it.copy(busy = false) }
    fun reviewed() = mutable.update { it.copy(uncertain = false) }

    /**
     * Bumping the counter makes any page still loading for the closed listing fail its check.
     */
    fun closeAds() {
        adsRevision += 1
        mutable.update { it.copy(adsVisible = false, ads = emptyList(), adsTotal = 0, adEligibility = null) }
    }

    /**
     * Fetches one page of 20 advertisements starting at offset and merges it into state only if
     * the listing it belongs to is still open.
     */
    private suspend fun loadAds(token: String, revision: Int, offset: Int = 0) {
        val body = JSONObject().put("limit", 20).put("offset", offset)
        val reply = api.request("p2p/getallMyads", body, true, token)
        val rows = reply.optJSONArray("data")?.rows().orEmpty()
        // Results of a listing that was closed or reopened meanwhile are dropped.
        if (current(token) && revision == adsRevision) mutable.update {
            // Offset 0 replaces the list; later pages append and distinctBy keeps the first row
            // per id, so 20 shown rows plus a 5-row page that repeats one id leaves 24.
            it.copy(
                ads = if (offset == 0) rows else (it.ads + rows).distinctBy { item -> item.optString("id") },
                adsTotal = reply.optInt("total"),
            )
        }
    }

    fun ads() = request(false) { token ->
        adsRevision += 1
        // The counter is bumped first and then captured, so this call supersedes any earlier
        // listing.
        val revision = adsRevision
        mutable.update { it.copy(adsVisible = true, ads = emptyList(), adsTotal = 0, adEligibility = null) }
        loadAds(token, revision)
        // Eligibility is fetched only after the first page; getJSONObject throws when data is
        // absent, leaving the loaded ads in place.
        val reply = api.request("p2p/adPublishingEligibility", private = true, expectedSessionToken = token)
        val eligibility = reply.getJSONObject("data")
        if (current(token) && revision == adsRevision) mutable.update { it.copy(adEligibility = eligibility) }
    }

    /**
     * The offset is the count already held, e.g. 20 of 45 loaded asks for offset 20; nothing
     * happens once the list is full or closed.
     */
    fun moreAds() = request(false) { token ->
        if (state.value.adsVisible && state.value.ads.size < state.value.adsTotal)
            loadAds(token, adsRevision, state.value.ads.size)
    }

    fun toggleAd(id: String) = request(true) { token ->
        check(!state.value.uncertain) { "Refresh your advertisements before another action." }
        require(state.value.adsVisible && state.value.ads.any { it.optString("id") == id })
        // Captured before the server call, so closing or reopening the list meanwhile drops the
        // reload below.
        val revision = adsRevision
        api.request("p2p/changeAdStatus", JSONObject().put("orderId", id), true, token)
        // Reloads from offset 0, replacing every page loaded so far with the server's first page.
        loadAds(token, revision)
        if (current(token)) mutable.update {
            it.copy(message = "Advertisement status updated. Refresh the list to review it.")
        }
    }

    fun toggleAdMode(id: String) = request(true) { token ->
        check(!state.value.uncertain) { "Refresh your advertisements before another action." }
        // Only advertisements whose status is 1 may have their mode switched.
        require(state.value.adsVisible && state.value.ads.any {
            it.optString("id") == id && it.optInt("status") == 1
        })
        val revision = adsRevision
        api.request("p2p/changeMode", JSONObject().put("modeId", id), true, token)
        loadAds(token, revision)
        if (current(token)) mutable.update {
            it.copy(message = "Advertisement mode updated. Review the current server status.")
        }
    }

    fun removeAd(id: String) = request(true) { token ->
        check(!state.value.uncertain) { "Refresh your advertisements before another action." }
        require(state.value.adsVisible && state.value.ads.any { it.optString("id") == id })
        // Same capture-then-reload pattern as toggleAd, so a removed row disappears only if the
        // listing is still the same one.
        val revision = adsRevision
        api.request("p2p/deletemyAds", JSONObject().put("orderId", id), true, token)
        loadAds(token, revision)
        if (current(token)) mutable.update {
            it.copy(message = "Advertisement removal processed. Review the server list.")
        }
    }
    fun closeMerchant() { merchantRevision += 1; mutable.update { it.copy(merchantId = null, merchant = null, merchantError = null) } }
    fun merchant(id: String) = request(false, merchantRequest(id, this))
    /**
     * Replaces the whole order list with all of the user's orders.
     */
    private suspend fun loadOrders(token: String) {
        val reply = api.request("p2p/getp2puserAllOrders", JSONObject().put("type", "all"), true, token)
        val rows = reply.optJSONArray("data")?.rows().orEmpty()
        if (current(token)) mutable.update { it.copy(orders = rows) }
    }

    fun refresh() = request(false) { token ->
        val pairs = api.request("p2p/getallPairs")
        val pairRows = pairs.optJSONArray("data")?.rows().orEmpty()
            .flatMap { it.optJSONArray("pairs")?.rows().orEmpty() }
        if (current(token)) mutable.update { it.copy(pairs = pairRows, userId = sessions.session.value?.userId.orEmpty()) }
        loadOrders(token)
        val receiving = try {
            val methods = api.request("payment/getPayment", JSONObject().put("target", "verified"), true, token)
            methods.optJSONArray("data")?.rows().orEmpty()
        } catch (failure: ApiException) {
            // The server reports an empty payment list as this error.
            if (failure.code != 200 || failure.message != "No payment details found!") throw failure
            emptyList()
        }
        // Only payment methods with status 1 are kept for selling.
        if (current(token)) mutable.update { state -> state.copy(receivingMethods = receiving.filter { it.optInt("status") == 1 }) }
    }
    fun clearOffers() { offerRevision += 1; mutable.update { it.copy(offers = emptyList()) } }

    /**
     * The offers counter is read before clearing so clearOffers or a newer search drops this
     * reply.
     */
    fun offers(pair: String, side: String, amount: String) = request(false) { token ->
        val revision = offerRevision
        // Clearing detail and bumping conversationRevision stops a running refreshConversation
        // from writing an old order back.
        mutable.update { it.copy(offers = emptyList(), detail = null, conversationRevision = it.conversationRevision + 1) }
        val body = JSONObject().put("pair", pair).put("orderType", side).put("searchprice", amount)
            .put("limit", 30).put("offset", 0)
        val reply = api.request("p2p/getallOrders", body)
        val rows = reply.optJSONArray("data")?.rows().orEmpty()
        if (current(token) && revision == offerRevision) mutable.update { it.copy(offers = rows) }
    }

    /**
     * Takes the first entry of orderDetails and throws if that array or data is missing; appeal
     * history is attached as appealRecords, or an empty array when absent.
     */
    private suspend fun fetchDetail(token: String, order: String): JSONObject {
        val reply = api.request("p2p/getp2puserOrders", JSONObject().put("orderNo", order), true, token)
        val detail = reply.getJSONObject("data").getJSONArray("orderDetails").getJSONObject(0)
        val appeals = api.request("p2p/getappealHistory", JSONObject().put("orderNo", order), true, token)
        return detail.put("appealRecords", appeals.optJSONArray("data") ?: JSONArray())
    }

    /**
     * Matching rows are rebuilt from their JSON text before status is set, so the row object held
     * by the previous state is not modified.
     */
    private fun P2pState.withDetail(row: JSONObject) = copy(
        detail = row,
        conversationError = null,
        orders = orders.map { entry ->
            if (entry.optString("orderNo") != row.optString("orderNo")) entry
            else JSONObject(entry.toString()).put("status", row.optInt("status"))
        },
    )

    private suspend fun loadDetail(token: String, order: String) {
        val row = fetchDetail(token, order)
        if (current(token)) mutable.update { it.withDetail(row) }
    }
    /**
     * Keeps the shown detail only when it is the same order, drops any uploaded proof, then loads
     * the order and the bank list.
     */
    fun detail(order: String) = request(false) { token ->
        mutable.update {
            it.copy(
                detail = it.detail?.takeIf { row -> row.optString("orderNo") == order },
                proof = null,
                conversationRevision = it.conversationRevision + 1,
                conversationError = null,
            )
        }
        loadDetail(token, order)
        loadBanks(token)
    }


    /**
     * Background poll that bypasses request: it returns quietly without a session, while another
     * operation is busy, or when a different order is shown.
     */
    suspend fun refreshConversation(order: String) {
        val token = sessions.session.value?.token ?: return
        val snapshot = state.value
        if (snapshot.busy || snapshot.detail?.optString("orderNo") != order) return
        try {
            val row = fetchDetail(token, order)
            if (refreshConversationUnchanged(token, snapshot, order))
                mutable.update { it.withDetail(row) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            if (refreshConversationUnchanged(token, snapshot, order))
                mutable.update { it.copy(conversationError = "Order could not refresh. Reconnect or refresh this order.") }
        }
    }

    // True while the same account, order and conversation are still shown and nothing else is running.
    private fun refreshConversationUnchanged(
        token: String,
        snapshot: P2pState,
        order: String,
    ) = current(token) && !state.value.busy &&
        state.value.conversationRevision == snapshot.conversationRevision &&
        state.value.detail?.optString("orderNo") == order
    /**
     * Supplies the payment method list shown with an order's detail.
     */
    private suspend fun loadBanks(token: String) {
        val reply = api.request("../v2/mobile/p2p/payment-methods", private = true, expectedSessionToken = token)
        val rows = reply.optJSONArray("data")?.rows().orEmpty()
        if (current(token)) mutable.update { it.copy(banks = rows) }
    }
    fun place(offer: JSONObject, side: String, amount: String, paymentId: String = "") = request(true) { token ->
        check(!state.value.uncertain) { "Review orders before trying again." }
        require(side in setOf("buy", "sell"))
        // A sell needs paymentId to match a verified receiving method by _id, falling back to id.
        if (side == "sell") require(state.value.receivingMethods.any {
            it.optString("_id", it.optString("id")) == paymentId
        }) { "Choose your verified receiving method." }
        // BigDecimal throws NumberFormatException for text that is not a number, before any server
        // call.
        val quantity = BigDecimal(amount)
        val price = offer.money("price")
        require(quantity.signum() > 0 && price.signum() > 0)
        // totalPrice carries the quantity and price the rounded total: 1.5 × 83.333 = 124.9995
        // becomes 125.00 with HALF_UP at two places.
        val body = JSONObject().put("orderId", offer.getString("id")).put("totalPrice", quantity.toPlainString())
            .put("expectedPrice", price.toPlainString())
            .put("price", quantity.multiply(price).setScale(2, RoundingMode.HALF_UP).toPlainString())
            .put("orderType", side)
        if (side == "sell") body.put("paymentId", paymentId)
        val reply = api.request("p2p/submitOrder", body, true, token)
        // The new order is opened only when the reply names its orderNo; the order list reloads
        // either way.
        val remote = reply.optJSONObject("data")?.optString("orderNo").orEmpty()
        loadOrders(token)
        if (remote.isNotBlank()) {
            loadDetail(token, remote)
            loadBanks(token)
        }
        if (current(token)) mutable.update { it.copy(message = reply.optString("message", "P2P order submitted.")) }
    }
    fun upload(uri: Uri) = request(true) { token ->
        val application = getApplication<Application>()
        // A missing MIME type is sent as an empty string.
        val type = application.contentResolver.getType(uri).orEmpty()
        // Reading the content happens on the IO dispatcher to keep file access off the main
        // thread.
        val bytes = withContext(Dispatchers.IO) { application.uploadBytes(uri) }
        val proof = api.paymentProof(bytes, type, token)
        if (current(token)) mutable.update { it.copy(proof = proof, message = "Payment screenshot uploaded.") }
    }
    fun feedback(order: String, type: String, description: String) = request(true) { token ->
        check(!state.value.uncertain) { "Refresh this order before another submission." }
        val detail = state.value.detail ?: error("Refresh this order first.")
        // Feedback is allowed only for the order being shown while its status is 1 and verifyStep
        // is 4.
        require(detail.optString("orderNo") == order && detail.optInt("status") == 1 &&
            detail.optInt("verifyStep") == 4)
        val user = sessions.session.value?.userId.orEmpty()
        val buyer = detail.optString("buyerUserId")
        val seller = detail.optString("sellerUserId")
        // The length limit is checked before trimming, so surrounding spaces count toward 1,000.
        require(user in listOf(buyer, seller) && type in listOf("positive", "negative") &&
            description.length <= 1_000)
        // Bumped before the call so a background refresh started earlier cannot overwrite the
        // result.
        mutable.update { it.copy(conversationRevision = it.conversationRevision + 1) }
        // Feedback always goes to the other party: a buyer rates the seller and vice versa.
        api.request("p2p/createFeedback", JSONObject().put("orderNo", order).put("type", type)
            .put("toUserId", if (user == buyer) seller else buyer)
            .put("description", description.trim()), true, token)
        loadDetail(token, order)
        if (current(token))
            mutable.update { it.copy(message = "Feedback saved.") }
    }
    /**
     * Maps each action name to its endpoint and body; an unknown name fails before any request is
     * sent.
     */
    fun action(action: String, order: String, bank: String = "", utr: String = "", message: String = "") = request(true) { token ->
        check(!state.value.uncertain) { "Refresh the order before another action." }
        mutable.update { it.copy(conversationRevision = it.conversationRevision + 1) }
        val body = JSONObject().put("orderNo", order)
        val endpoint = when (action) {
            "paid" -> {
                require(state.value.proof != null)
                // The bank argument is sent as both paymentId and adminMethodId.
                body.put("paymentId", bank).put("adminMethodId", bank).put("utr", utr)
                    .put("attachment", state.value.proof)
                "submitOrder"
            }
            "release" -> "orderReleased"
            "cancel" -> { body.put("reason", message); "cancelOrder" }
            "appeal" -> {
                // The message fills both reasonAppeal and description; a missing proof is sent as
                // an empty attachment.
                body.put("reasonAppeal", message).put("description", message)
                    .put("attachment", state.value.proof.orEmpty())
                "createAppeal"
            }
            "cancel-appeal" -> "cancelAppeal"
            "chat" -> {
                // Chat text must be 1 to 500 characters after trimming.
                require(message.trim().length in 1..500)
                body.put("chattingMsg", message.trim())
                "submitChatMessage"
            }
            "support" -> {
                require(message.trim().isNotEmpty())
                body.put("supportMessage", message.trim())
                "helpcenterAppeal"
            }
            else -> error("Unsupported action")
        }
        val reply = api.request("p2p/$endpoint", body, true, token)
        // chatSent counts sent chat messages.
        if (current(token) && action == "chat")
            mutable.update { it.copy(chatSent = it.chatSent + 1) }
        loadDetail(token, order)
        loadOrders(token)
        if (current(token))
            // Proof is cleared only after a paid action; other actions keep it for later use.
            mutable.update { it.copy(proof = if (action == "paid") null else it.proof,
                message = reply.optString("message", "Order updated.")) }
    }
}

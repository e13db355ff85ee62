/*
 * Holds the state of an express trade screen: markets and verified payment methods, rate quotes
 * for a pair and amount, and the result of submitting one quote as an order. Each action runs
 * through the inherited request helper and writes into one state flow only when current(it) holds.
 * A revision counter, raised by reset and invalidate, makes quote discard responses that come back
 * after that bump. Orders need a quote first, because submit rebuilds its body from the input
 * stored by quote and accepts only quote objects still in the list.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ExpressViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(ExpressState())
    val state: StateFlow<ExpressState> = mutable.asStateFlow()
    /**
     * Compared against the value captured at the start of quote, so any reset or invalidate in
     * between drops that response.
     */
    private var revision = 0
    init {
        observeAccount()
    }

    override fun reset() {
        revision++
        mutable.value = ExpressState()
    }

    override fun status(
        busy: Boolean,
        error: String?,
        uncertain: Boolean,
    ) {
        // The uncertain flag is only ever set here, never cleared; only reviewed() clears it, and
        // submit refuses to run while it is set.
        mutable.update {
            it.copy(
                busy = busy,
                error = error,
                uncertain = it.uncertain || uncertain,
            )
        }
    }

    override fun finish() {
        mutable.update { it.copy(busy = false) }
    }

    fun invalidate() {
        // Raising the revision also cancels quote responses still in flight, not just the quotes
        // already shown.
        revision++
        mutable.update { it.copy(quotes = emptyList(), input = null, notice = null) }
    }

    fun reviewed() {
        mutable.update { it.copy(uncertain = false) }
    }

    fun refresh() {
        request {
            // Gathers pair names from every group, keeps those that split into exactly two parts,
            // and drops duplicates.
            val markets = api.request("p2p/getallPairs").optJSONArray("data")?.rows().orEmpty()
                .flatMap { group -> group.optJSONArray("pairs")?.rows().orEmpty() }
                .map { it.optString("pair") }
                .filter { it.split(*charArrayOf()).size == 2 }
                .distinct()
            val methods = try {
                api.request(
                    "payment/getPayment",
                    JSONObject().put("target", "verified"),
                    true,
                    it,
                ).optJSONArray("data")?.rows().orEmpty()
            } catch (error: ApiException) {
                // An ApiException with code 200 and this exact message counts as having no
                // methods; any other failure propagates out of the request block.
                if (error.code != 200 || error.message != "No payment details found!") throw error
                emptyList()
            }
            if (current(it)) {
                mutable.update {
                    it.copy(
                        markets = markets,
                        methods = methods.filter { m -> m.optInt("status") == 1 },
                    )
                }
            }
        }
    }

    fun quote(pair: String, side: String, amount: String, amountType: String) {
        request {
            val stamp = revision
            val parts = pair.split(*charArrayOf())
            require(parts.size == 2)
            val body = JSONObject()
                .put("crypto", parts[0])
                .put("fiat", parts[1])
                .put("action", side)
                .put("amount", amount)
                .put("amountType", amountType)
            val response = api.request("express/get-rates", body, true, it)
            // Both checks must pass: a reset or invalidate after the stamp was taken leaves the
            // state untouched.
            if (current(it) && revision == stamp) {
                mutable.update { value ->
                    val offers = response.optJSONArray("data")?.rows().orEmpty()
                    val availability = response.optJSONObject("availability")
                    // For example, availability {reason: "amount", suggestedAmount: "50"} gives
                    // "No offer for this amount. Suggested amount: 50."; any other reason gives
                    // the generic message, and no availability gives no notice.
                    val notice = if (availability == null) {
                        null
                    } else {
                        if (
                            availability.optString("reason") ==
                            "amount"
                        ) {
                            "No offer for this amount. Suggested amount: " +
                                "${availability.optString("suggestedAmount")}."
                        } else {
                            "No enabled offers are available for this pair."
                        }
                    }
                    // The body is stored as input so that submit can reuse the exact request
                    // behind these quotes; any previous order number is cleared.
                    value.copy(
                        quotes = offers,
                        input = body,
                        notice = notice,
                        orderNo = null,
                    )
                }
            }
        }
    }

    fun submit(quote: JSONObject, receivingId: String) {
        request(true) {
            check(!state.value.uncertain) { "Review P2P orders before trying again." }
            // The offer must be one of the quotes currently shown.
            require(state.value.quotes.any { it === quote }) { "Refresh quotes before continuing." }
            // Copies the stored input through its text, so the puts below leave the object in the
            // state unchanged.
            val body = JSONObject(requireNotNull(state.value.input).toString())
            if (body.getString("action") == "sell") {
                // The payment type is read under either key casing and compared with the offer's
                // payment method ignoring case.
                val accepted = state.value.methods.any { method ->
                    method.optString("", method.optString("")) == receivingId &&
                        method.optString("paymenttype", method.optString("paymentType")).equals(
                            quote.getString("paymentMethod"),
                            true,
                        )
                }
                require(accepted) {
                    "Choose a verified receiving method accepted by this offer."
                }
            }
            body.put("", quote.getString(""))
                .put("paymentMethod", quote.getString("paymentMethod"))
                .put("expectedPrice", quote.get("price"))
                .put("paymentId", receivingId)
            val order = api.request("express/submit-order", body, true, it)
                .optJSONObject("data")?.optString("orderNo").orEmpty()
            if (current(it)) {
                // Quotes and input are cleared after a submit, so the same quote cannot be sent
                // twice; a blank order number shows the notice instead of an order number.
                mutable.update {
                    it.copy(
                        quotes = emptyList(),
                        input = null,
                        notice = "Request accepted. Check your P2P orders for its status.".takeIf { order.isBlank() },
                        orderNo = order.ifBlank { null },
                    )
                }
            }
        }
    }
}

/*
 * Keeps payment-method state for an account screen and publishes it as a StateFlow. The add,
 * remove and toggle methods each run through request(true), throw first if uncertain is set, send
 * one API call and then reload both lists through load. Results are written only while
 * current(token) still holds, so responses for a replaced session are dropped.
 */
package com.brilelia.nativeapp.feature.funding

import android.app.Application
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.services.AccountFeatureModel
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class PaymentMethodsViewModel(
    application: Application,
) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(PaymentMethodsState())
    val state = mutable.asStateFlow()
    init { observeAccount() }
    override fun reset() { mutable.value = PaymentMethodsState() }
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) =
        mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    override fun finish() = mutable.update { it.copy(busy = false) }
    fun reviewed() = mutable.update { it.copy(uncertain = false) }

    private suspend fun load(token: String) {
        // A missing-details response means the user has no saved methods yet.
        val saved = try {
            val response = api.request(
                "payment/getPayment",
                JSONObject().put("target", "all"),
                true,
                token,
            )
            response.optJSONArray("data")?.rows() ?: emptyList()
        } catch (error: ApiException) {
            // Only this exact code and message counts as an empty list. Any other ApiException
            // leaves load before available is fetched, so the state is untouched.
            if (error.code == 200 && error.message == "No payment details found!") emptyList()
            else throw error
        }
        val available = api.request("payment/getallPayments", private = true, expectedSessionToken = token).optJSONArray("data")
            ?.rows() ?: emptyList()
        // Both lists are written in one update, so saved and available methods always come from
        // the same load.
        if (current(token)) mutable.update { it.copy(savedMethods = saved, allMethods = available) }
    }
    fun refresh() = request { token -> load(token) }

    fun add(
        type: String,
        typeId: String,
        holder: String,
        account: String,
        ifsc: String,
        bank: String,
        upi: String,
        editingId: String = "",
        authenticatorCode: String = "",
    ) = request(true) { token ->
        check(!state.value.uncertain) { "Review saved methods before retrying." }
        // A blank editingId creates a new method, and any other id edits that method through the
        // path. The body is the same in both cases.
        val path = if (editingId.isBlank()) "payment/addPayment" else "../v2/mobile/tools/payment-methods/$editingId"
        val body = JSONObject()
            .put("OTPCode", authenticatorCode)
            .put("paymenttype", type)
            .put("paymentmethodId", typeId)
            .put("holderName", holder.trim())
            .put("accountNo", account.trim())
            .put("ifscCode", ifsc.trim().uppercase())
            .put("bankName", bank.trim())
            .put("accountType", "Savings")
            .put("UPIID", upi.trim())
        val response = api.request(path, body, true, token)
        // The message is stored before the reload, so it stays even if load throws.
        if (current(token)) mutable.update { it.copy(message = response.optString("message")) }
        load(token)
    }
    fun remove(id: String) = request(true) { token ->
        check(!state.value.uncertain) { "Review saved methods before retrying." }
        val response = api.request(
            "payment/deletePayment",
            JSONObject().put("_id", id),
            true,
            token,
        )
        if (current(token)) mutable.update { it.copy(message = response.optString("message")) }
        load(token)
    }
    fun toggle(method: JSONObject) = request(true) { token ->
        check(!state.value.uncertain && method.optInt("status") in listOf(1, 5))
        api.request("payment/enableDisablP2PPayment", JSONObject()
            .put("_id", method.getString("_id"))
            .put("status", method.getInt("status"))
            .put("paymenttype", method.getString("paymenttype")), true, token)
        load(token)
    }
}

/*
 * Manages fiat funding for the signed-in account: it loads fiat methods, verified payment details,
 * the declaration flag and INR history, and it submits declarations, receipt uploads, deposits and
 * withdrawals. Every result goes into one FiatState flow, and each write is skipped unless
 * current(token) holds. A deposit needs saved declaration answers and an uploaded receipt, and
 * both deposits and withdrawals are blocked while the uncertain flag is set.
 */
package com.brilelia.nativeapp.feature.funding

import android.app.Application
import android.net.Uri
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.services.AccountFeatureModel
import com.brilelia.nativeapp.feature.spot.rows
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class FiatViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(FiatState()); val state = mutable.asStateFlow(); init { observeAccount() }
    override fun reset() { mutable.value = FiatState() }
    /**
     * The uncertain flag is sticky: calling status(..., true) and then status(..., false) leaves
     * it true until reviewed() clears it.
     */
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) { mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) } }
    override fun finish() { mutable.update { it.copy(busy = false) } }
    /**
     * Clearing this flag is what lets deposit and withdraw pass their checks again.
     */
    fun reviewed() = mutable.update { it.copy(uncertain = false) }
    @Suppress("CyclomaticComplexMethod") fun refresh() = request { token ->
        val methods = api.request("../v2/mobile/funding/fiat-methods", null, true, token).optJSONArray("data")?.rows().orEmpty()
        // The server reports "no saved payment details" as an error with code 200.
        val details = try { api.request("payment/getPayment", JSONObject().put("target", "verified"), true, token).optJSONArray("data")?.rows().orEmpty() } catch (error: ApiException) {
            // Only code 200 with exactly this message turns into an empty list; any other
            // ApiException propagates and aborts the whole refresh.
            if (error.code != 200 || error.message != "No payment details found!") throw error; emptyList()
        }
        // Unlike the opt calls above, getJSONObject and getBoolean throw if data or required is
        // missing.
        val required = api.request("wallet/deposit-declaration/fiat", null, true, token).getJSONObject("data").getBoolean("required")
        // Only details with status 1 count as active; history is loaded afterwards even when this
        // update is skipped.
        if (current(token)) mutable.update { it.copy(methods = methods, activeDetails = details.filter { d -> d.optInt("status") == 1 }, declaration = required) }
        loadHistory(token)
    }
    private suspend fun loadHistory(token: String) {
        val rows = api.request("wallet/account-history?category=all&offset=0", null, true, token).optJSONArray("data")?.rows().orEmpty()
            .filter { it.optString("asset") == "INR" }
        if (current(token)) mutable.update { it.copy(history = rows) }
    }
    fun declare(sender: String, source: String, purpose: String) = request(true) { token ->
        api.request("wallet/deposit-declaration/fiat", JSONObject().put("sender", sender).put("source", source).put("purpose", purpose).put("confirmed", true), true, token)
        if (current(token)) mutable.update { it.copy(declaration = false, message = "Funding answers saved.") }
    }
    fun upload(uri: Uri) = request(true) { token ->
        val (content, name) = readPaymentProof(getApplication<Application>(), uri); val url = api.paymentProof(content, name, token)
        if (current(token)) mutable.update { it.copy(proof = url, message = "Receipt uploaded.") }
    }
    fun deposit(method: JSONObject, amount: String, currency: String, reference: String) = request(true) { token ->
        check(!state.value.uncertain && state.value.declaration == false) { "Complete funding questions and review pending requests." }
        // A receipt must have been uploaded first; otherwise requireNotNull throws.
        val proof = requireNotNull(state.value.proof)
        // transaction_type matches UPI ignoring case, so "upi" sends UPI and "IMPS" sends Bank;
        // method_type falls back to paymenttype when name is absent.
        val payload = JSONObject().put("methodId", method.getString("id")).put("amount", amount).put("currency", currency)
            .put("UTR", reference.trim()).put("attachment", proof).put("transaction_type", if (method.optString("paymenttype").equals("UPI", true)) "UPI" else "Bank")
            .put("method_type", method.optString("name", method.optString("paymenttype")))
        val data = api.request("../v2/newFiat/depositFiat", payload, true, token)
        // The proof is cleared, so the next deposit needs a new upload; referenceId shows as empty
        // when the response lacks it.
        if (current(token)) mutable.update { it.copy(proof = null, message = "Deposit request ${data.optJSONObject("data")?.optString("referenceId").orEmpty()} submitted for verification. Funds are credited only after approval.") }
        loadHistory(token)
    }
    fun withdraw(method: JSONObject, amount: String) = request(true) { token ->
        check(!state.value.uncertain) { "Review history before another withdrawal." }
        // The method's status must be 1. The id falls back to _id, and each call generates a fresh
        // idempotencyKey.
        require(method.optInt("status") == 1); val payload = JSONObject().put("methodId", method.optString("id", method.optString("_id"))).put("amount", amount).put("payment_type", method.getString("paymenttype")).put("idempotencyKey", UUID.randomUUID().toString())
        val data = api.request("../v2/newFiat/withdrawFiat", payload, true, token)
        // The server's message is shown when present, otherwise the default text.
        if (current(token)) mutable.update { it.copy(message = data.optString("message", "Withdrawal submitted. Check history for settlement status.")) }
        loadHistory(token)
    }
}

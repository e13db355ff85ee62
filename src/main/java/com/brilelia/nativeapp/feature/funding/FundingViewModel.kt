/*
 * Holds the state for the funding screens (deposit, withdraw and transfer) and drives it through
 * `request` calls that each carry a session token. A refresh loads the currency list and one
 * mode-specific read in parallel. Per-network details and the deposit address load on demand. Each
 * result is written only while `current(token)` holds, so replies for a superseded session are
 * dropped. The sticky `uncertain` flag blocks declare, address, withdraw and transfer until
 * `reviewed()` clears it, and `fundingAssets` turns raw currency rows into `FundingAsset` values.
 */
package com.brilelia.nativeapp.feature.funding

import android.app.Application
import com.brilelia.nativeapp.data.AccountReadEpoch
import com.brilelia.nativeapp.data.ReadFreshness
import com.brilelia.nativeapp.feature.services.AccountFeatureModel
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class FundingViewModel(application: Application) : AccountFeatureModel(application) {
    /**
     * Mode of the last refresh whose reads all finished under a current token; it stays unchanged
     * when a refresh fails.
     */
    private var loadedMode: String? = null
    private val mutable = MutableStateFlow(FundingState())
    val state: StateFlow<FundingState> = mutable.asStateFlow()

    init { observeAccount() }

    private val freshness = ReadFreshness(DEPOSIT_TTL_MS)
    private val detailsFreshness = ReadFreshness(NETWORK_TTL_MS, clock = { 0L })

    /**
     * With `loadedMode` null, the next `ensureFresh` reloads whatever mode it is given.
     */
    override fun reset() { mutable.value = FundingState(); loadedMode = null; freshness.clear(); detailsFreshness.clear() }
    /**
     * Reloads on a mode change, stale data or a leftover error. For example, after "withdraw" has
     * loaded, `ensureFresh("deposit")` refreshes even within the 30 s window.
     */
    fun ensureFresh(mode: String) { if (loadedMode != mode || !freshness.fresh() || state.value.error != null) refresh(mode) }

    override fun status(busy: Boolean, error: String?, uncertain: Boolean) {
        // `busy` and `error` are replaced, but `uncertain` is OR-ed with its old value, so once
        // true it stays true until `reviewed()`.
        mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    }

    override fun finish() { mutable.update { it.copy(busy = false) } }
    /**
     * Clearing `uncertain` here is the only shown way to let the guarded submit actions run again.
     */
    fun reviewed() = mutable.update { it.copy(uncertain = false, message = null) }

    fun refresh(mode: String) = request { token ->
        val epoch = AccountReadEpoch.current()
        // `coroutineScope` waits for both children. If either throws, the other is cancelled and
        // the exception propagates, so the mark on the last line is skipped.
        coroutineScope {
            // Only on a mode switch are the mode-specific fields cleared; a same-mode refresh
            // keeps details and address visible.
            if (loadedMode != mode) mutable.update { it.copy(details = null, address = null, addressData = null, declaration = null, message = null) }
            launch {
                val path = if (mode == "withdraw") "../v2/wallet/getWithdarwCurrency" else "../v2/wallet/getWalletCurrency"
                // A reply without a `data` array yields an empty asset list rather than an error.
                val rows = api.request(path = path, private = true, expectedSessionToken = token).optJSONArray("data")?.rows().orEmpty()
                if (current(token)) mutable.update { it.copy(assets = fundingAssets(rows)) }
            }
            launch {
                // Any other mode loads only the asset list.
                if (mode == "deposit") {
                    // `getJSONObject` and `getBoolean` throw when the fields are absent, which
                    // fails the whole refresh.
                    val required = api.request("wallet/deposit-declaration/crypto", private = true, expectedSessionToken = token).getJSONObject("data").getBoolean("required")
                    if (current(token)) mutable.update { it.copy(declaration = required) }
                } else if (mode == "withdraw") {
                    val rows = api.request("../v2/wallet/withdrawal-addresses", private = true, expectedSessionToken = token).optJSONArray("data")?.rows().orEmpty()
                    if (current(token)) mutable.update { it.copy(addresses = rows) }
                }
            }
        }
        if (current(token)) { loadedMode = mode; freshness.mark(epoch) }
    }

    /**
     * True when no details are loaded, when the loaded details belong to another `id`, or when the
     * tracker reports them stale.
     */
    fun needsDetails(network: String) = state.value.details?.optString("id") != network || !detailsFreshness.fresh()

    fun details(network: String) = request { token ->
        mutable.update { it.copy(details = null, address = null, addressData = null) }
        val data = api.request("wallet/getParticularCurrency", JSONObject().put("CurrencyID", network), true, token).getJSONObject("data")
        if (current(token)) { mutable.update { it.copy(details = data) }; detailsFreshness.mark(0) }
    }

    fun declare(sender: String, walletType: String, purpose: String) = request(true) { token ->
        check(!state.value.uncertain) { "Review history before retrying." }
        api.request("wallet/deposit-declaration/crypto", JSONObject().put("sender", sender).put("walletType", walletType).put("purpose", purpose).put("confirmed", true), true, token)
        if (current(token)) mutable.update { it.copy(declaration = false, message = "Deposit answers saved.") }
    }

    fun address(network: String) = request(true) { token ->
        check(!state.value.uncertain && state.value.declaration == false) { "Complete deposit questions first." }
        mutable.update { it.copy(address = null, addressData = null) }
        val data = api.request("wallet/createAddress", JSONObject().put("CurrencyID", network), true, token).getJSONObject("data")
        // A blank address throws, so state is never updated with an empty address.
        val value = data.optString("address").ifBlank { throw IllegalStateException("Address not available. Retry later.") }
        if (current(token)) mutable.update { it.copy(address = value, addressData = data) }
    }

    fun sendCode() = request(true) { token ->
        api.request("../v2/mobile/funding/withdrawal-code", JSONObject(), true, token)
        if (current(token)) mutable.update { it.copy(message = "Verification code requested. Check your registered email.") }
    }

    fun withdraw(network: String, amount: String, address: String, memo: String, code: String, authenticator: Boolean) = request(true) { token ->
        check(!state.value.uncertain) { "Review withdrawal history before retrying." }
        // Address, memo and code are trimmed, but the amount is sent verbatim. The code goes under
        // `tfaCode` or `withdrawOTP` depending on `authenticator`.
        val body = JSONObject().put("currencyId", network).put("amount", amount).put("address", address.trim()).put("tag", memo.trim()).put("pageName", "withdrawSubmit").put(if (authenticator) "tfaCode" else "withdrawOTP", code.trim())
        val data = api.request("wallet/submitWithdraw", body, true, token)
        // A reply of type 1 is turned into an error carrying the server's message, so no success
        // message is shown.
        if (data.optInt("type") == 1) throw IllegalStateException(data.optString("message", "Verification is still required."))
        if (current(token)) mutable.update { it.copy(message = data.optString("message", "Withdrawal request submitted. Inspect history for status.")) }
    }

    fun saveAddress(asset: String, network: String, label: String, address: String) = request(true) { token ->
        val body = JSONObject().put("asset", asset).put("network", network).put("label", label.trim()).put("address", address.trim())
        api.request("../v2/wallet/withdrawal-addresses", body, true, token)
        // After saving, the list is read again so `addresses` reflects the server's copy.
        val rows = api.request("../v2/wallet/withdrawal-addresses", private = true, expectedSessionToken = token).optJSONArray("data")?.rows().orEmpty()
        if (current(token)) mutable.update { it.copy(addresses = rows, message = "Address saved.") }
    }

    fun transfer(asset: FundingAsset, amount: String, from: String, to: String) = request(true) { token ->
        check(!state.value.uncertain && from != to) { "Choose different accounts and review any pending request." }
        val data = api.request("wallet/submitTransfer", JSONObject().put("currencyId", asset.walletId).put("amount", amount).put("fromAccount", from).put("toAccount", to), true, token)
        if (current(token)) mutable.update { it.copy(message = data.optString("message", "Transfer submitted. Refresh Assets and history.")) }
    }

    private companion object { const val DEPOSIT_TTL_MS = 30_000L; const val NETWORK_TTL_MS = 15_000L }
}

/**
 * Rows with a blank symbol or `curnType` "Fiat" are dropped; the order of the remaining rows is
 * kept.
 */
internal fun fundingAssets(rows: List<JSONObject>): List<FundingAsset> {
    return rows.mapNotNull { row ->
        val symbol = row.optString("currencySymbol").ifBlank { return@mapNotNull null }
        if (row.optString("curnType") == "Fiat") return@mapNotNull null
        FundingAsset(
            symbol = symbol,
            name = row.optString("currencyName", symbol),
            walletId = row.optString("currencyId"),
            available = row.money("balance"),
            networks = (row.optJSONArray("ids")?.rows() ?: emptyList()).map { chain ->
                FundingNetwork(
                    id = chain.optString("id"),
                    name = chain.optString("basecoin"),
                    deposits = chain.optInt("depositEnable") == 1,
                    withdrawals = chain.optInt("withdrawEnable") == 1,
                )
            },
            source = row,
        )
    }
}

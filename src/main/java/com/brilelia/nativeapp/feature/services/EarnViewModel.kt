/*
 * Drives the earn screen by sending each action through the request helper, whose string argument
 * is passed on to load as the session token. The load function fetches products and holdings into
 * a single StateFlow. Subscribe and redeem post an order, reload, then set a message, each only
 * while the token's account is current. The uncertain flag persists once set: status can set it
 * but never clear it, only reviewed() or reset() does, and while set it blocks further orders.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application

import com.brilelia.nativeapp.feature.spot.rows

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class EarnViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(EarnState())
    val state: StateFlow<EarnState> = mutable.asStateFlow()

    init { observeAccount() }

    override fun reset() { mutable.value = EarnState() }
    /**
     * OR-merging keeps uncertain true once any call reports it, so true then false stays true;
     * busy and error are overwritten.
     */
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) =
        mutable.update { it.copy(busy = busy, uncertain = it.uncertain || uncertain, error = error) }

    /**
     * Clears only busy, leaving error, message and uncertain as they were.
     */
    override fun finish() = mutable.update { it.copy(busy = false) }

    fun reviewed() = mutable.update { it.copy(uncertain = false) }

    // Loads products and holdings; they are published only while the token's account is still current.
    private suspend fun load(token: String) {
        // A missing data array yields an empty list instead of failing.
        val products = api.request("staking/getStaking?limit=100", JSONObject())
            .optJSONArray("data")?.rows().orEmpty()
        // Holdings come from the response's message array, empty if absent.
        val holdings = api.request("staking/getStakingHistory", private = true, expectedSessionToken = token)
            .optJSONArray("message")?.rows().orEmpty()
        if (current(token)) mutable.update { it.copy(products = products, holdings = holdings) }
    }

    fun refresh() {
        request { load(it) }
    }

    fun subscribe(product: String, index: Int, flexible: Boolean, amount: String) {
        request(true) {
            // Throws before anything is sent while uncertain is set.
            check(!mutable.value.uncertain) { "Review holdings before another subscription." }
            // A flexible product goes to submitflexiblestaking, any other to submitStaking; index
            // is sent as packages.
            val response = api.request("staking/${if (flexible) "submitflexiblestaking" else "submitStaking"}", JSONObject()
                .put("stakingId", product).put("packages", index).put("amount", amount), true, it)
            // Reloads so holdings reflect the new order before the message is shown.
            load(it)
            // Falls back to the default text when the response has no message key.
            if (current(it)) mutable.update { state -> state.copy(message = response.optString("message", "Subscription submitted.")) }
        }
    }

    fun redeem(id: String) {
        request(true) {
            check(!mutable.value.uncertain) { "Review holdings before another redemption." }
            val response = api.request("staking/redeemStaking", JSONObject().put("stakingHistoryId", id), true, it)
            load(it)
            // Reload and message follow the same current-account check as in subscribe.
            if (current(it)) mutable.update { state -> state.copy(message = response.optString("message", "Redemption submitted.")) }
        }
    }
}

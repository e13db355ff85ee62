/*
 * Keeps recurring-buy screen state in a StateFlow and loads pairs, plans and history from the API.
 * Each action passes its session token to every call and writes results only while current(token)
 * holds. create and change refuse to run while the uncertain flag is set, and only reviewed()
 * clears it; both reload plans and history afterwards.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application

import com.brilelia.nativeapp.feature.spot.rows

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class RecurringViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(RecurringState())
    val state: StateFlow<RecurringState> = mutable.asStateFlow()

    init {
        observeAccount()
    }

    override fun reset() {
        mutable.value = RecurringState()
    }

    // Once set, the uncertain flag sticks until reviewed() clears it.
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) {
        mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    }

    override fun finish() {
        mutable.update { it.copy(busy = false) }
    }

    fun reviewed() = mutable.update { it.copy(uncertain = false) }

    fun refresh() = request {
        val pairs = api.request("recurring-buy/pairs", private = true, expectedSessionToken = it)
        // Pairs and timezone are stored before load runs, and load checks the token again before
        // writing.
        if (current(it)) mutable.update { state -> state.copy(pairs = pairs.optJSONArray("data")?.rows().orEmpty(), timezone = pairs.optString("timezone")) }
        load(it)
    }

    private suspend fun load(token: String) {
        // Plans and history are fetched in sequence and stored in one update, so the screen never
        // shows one without the other from the same load.
        val plans = api.request("recurring-buy/plans", private = true, expectedSessionToken = token).optJSONArray("data")?.rows().orEmpty()
        val history = api.request("recurring-buy/history", private = true, expectedSessionToken = token).optJSONArray("data")?.rows().orEmpty()
        if (current(token)) mutable.update { it.copy(plans = plans, history = history) }
    }

    fun create(pair: JSONObject, amount: String, frequency: String, day: Int, hour: Int) = request(true) {
        // Blocks a new plan while an earlier outcome is still unclear.
        if (mutable.value.uncertain) throw error("Review plans before trying again.")
        // Each call sends a fresh random clientRequestId.
        val body = JSONObject().put("sourceCurrencyId", pair.getString("sourceCurrencyId")).put("targetCurrencyId", pair.getString("targetCurrencyId")).put("clientRequestId", UUID.randomUUID().toString()).put("amount", amount).put("frequency", frequency).put("hourOfDay", hour)
        // Weekly and bi-weekly plans send day as dayOfWeek and monthly ones as dayOfMonth; any
        // other frequency, such as "DAILY" with day 3, sends no day.
        if (frequency in listOf("WEEKLY", "BI_WEEKLY")) body.put("dayOfWeek", day)
        if (frequency == "MONTHLY") body.put("dayOfMonth", day)
        val result = api.request("recurring-buy/create", body, private = true, expectedSessionToken = it)
        if (current(it)) mutable.update { state -> state.copy(message = result.optString("message")) }
        load(it)
    }

    fun change(id: String, status: String) = request(true) {
        if (mutable.value.uncertain) throw error("Check failed.")
        api.request("recurring-buy/update-status", JSONObject().put("planId", id).put("status", status), private = true, expectedSessionToken = it)
        load(it)
    }
}

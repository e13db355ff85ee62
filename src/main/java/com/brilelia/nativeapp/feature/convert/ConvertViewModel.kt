/*
 * Drives the convert screen: each network action goes through one guarded launcher that allows a
 * single request at a time, bound to the session token current when it started. Results reach the
 * state flow only if that token is still current, and quote results only if no clearQuote happened
 * since. Write failures that may have reached the server set uncertain, which stops further orders
 * until reviewedHistory is called. A session change cancels the running job and resets all state.
 */
package com.brilelia.nativeapp.feature.convert

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.SpotApi
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConvertViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    private val mutable = MutableStateFlow(ConvertState())
    val state = mutable.asStateFlow()
    /**
     * The last launched job, cancelled on a session change; launch refuses new work while busy.
     */
    private var job: Job? = null
    /**
     * Bumped by clearQuote and by session changes; a quote response is applied only if this still
     * equals the value captured when the quote was requested.
     */
    private var quoteRevision = 0

    init {
        // Reset all state whenever the signed-in session changes
        viewModelScope.launch {
            // drop(1) skips the first emission, so only later session changes reset the screen.
            sessions.session.drop(1).collect {
                job?.cancel()
                // Bumping the revision stops an in-flight quote from landing in the fresh state.
                quoteRevision++
                mutable.value = ConvertState()
            }
        }
    }

    /**
     * Runs block with the current token, or does nothing when busy, signed out or without a token.
     * write marks a request that may change balances, so a failure that may have reached the
     * server sets uncertain: an ApiException with code 503 or any exception that is not an
     * ApiException does, a 400 does not.
     */
    private fun launch(write: Boolean = false, block: suspend (String) -> Unit) {
        if (mutable.value.busy) return
        val owner = sessions.session.value ?: return
        val token = owner.token ?: return
        // The old error and notice are cleared so that anything shown afterwards belongs to this
        // request.
        mutable.update { it.copy(busy = true, error = null, notice = null) }
        job = viewModelScope.launch {
            // Cancellation is rethrown so a cancelled job is not reported as a failure; error()
            // calls inside blocks land in the generic branch and become the shown message.
            try { block(token) } catch (error: kotlinx.coroutines.CancellationException) { throw error } catch (error: Exception) {
                // A failure from a session that has since changed is dropped, because the state
                // was already reset.
                if (sessions.session.value?.token != token) return@launch
                // A 401 ends the session instead of showing an error.
                if (error is ApiException && error.code == 401) sessions.clear()
                else mutable.update {
                    // Failed writes (network errors or 5xx) stay flagged as uncertain until reviewedHistory()
                    it.copy(
                        error = error.message ?: "Conversion request failed",
                        uncertain = it.uncertain || (write && (error !is ApiException || error.code >= 500))
                    )
                }
            } finally { if (sessions.session.value?.token == token) mutable.update { it.copy(busy = false) } }
        }
    }

    /**
     * Reads the convert history from offset 0; callers write it to state only after their own
     * token check.
     */
    private suspend fun history(token: String): List<JSONObject> =
        api.request("wallet/account-history?category=convert&offset=0", private = true, expectedSessionToken = token).getJSONArray("data").rows()

    /**
     * Loads pairs, active orders and history, then publishes them in one update, so a failure in
     * any step leaves all three unchanged.
     */
    fun refresh() = launch { token ->
        clearQuote()
        // Pairs missing a currency object or a usable symbol are dropped by mapNotNull.
        val pairs = api.request("../v2/convert/pair/list").getJSONArray("list").rows().mapNotNull(JSONObject::convertPair)
        val active = api.request("../v2/convert/active-orders", JSONObject(), private = true, expectedSessionToken = token)
            .getJSONArray("list").rows()
        val received = history(token)
        if (sessions.session.value?.token == token) mutable.update {
            it.copy(pairs = pairs, activeOrders = active, history = received)
        }
    }

    fun clearQuote() {
        quoteRevision++
        mutable.update { it.copy(quote = null) }
    }

    fun quote(from: String, to: String, amount: String) {
        // The busy check comes before clearQuote so that a call launch would reject does not wipe
        // the quote on screen.
        if (mutable.value.busy) return
        clearQuote()
        // Captured after clearQuote; if clearQuote runs again or the session changes before the
        // response arrives, the numbers differ and the result is discarded. For example, 3 is
        // captured, a later clearQuote makes it 4, and the quote is ignored.
        val revision = quoteRevision
        launch { token ->
        // No new requests while the outcome of an earlier write is uncertain
        if (mutable.value.uncertain) error("Review conversion history before continuing.")
        // orderType requestQuote only asks for a price; execute later resends these values with
        // orderType market and the returned quoteId.
        val body = JSONObject().put("fromCoin", from).put("toCoin", to).put("requestAmount", amount).put("orderType", "requestQuote")
        val data = api.request("../v2/mobile/convert/request", body, private = true, expectedSessionToken = token).getJSONObject("data")
        // requestAmount is stored without trailing zeros in plain notation, so 1.500 becomes 1.5,
        // and that text is what execute submits.
        if (sessions.session.value?.token == token && revision == quoteRevision) mutable.update {
            // Only the latest quote requested in this session is kept
            it.copy(quote = ConversionQuote(
                data.getString("quoteId"), from, to, data.money("requestAmount").stripTrailingZeros().toPlainString(),
                data.get("convertRecAmount").toString(), data.get("feeAmt").toString(), data.get("TDSAmt").toString(),
                data.getLong("expiresAt")
            ))
        }
    }
    }

    /**
     * Submits the stored quote as a market conversion; it does nothing while uncertain or when
     * there is no quote.
     */
    fun execute() {
        if (mutable.value.uncertain) return
        val quote = mutable.value.quote ?: return
        // An expired quote is discarded instead of submitted
        if (quote.expiresAt <= SpotServerClock.now()) {
            mutable.update { it.copy(quote = null, error = "Quote expired. Request a new quote.") }
            return
        }
        launch(write = true) { token ->
            clearQuote()
            val body = JSONObject().put("fromCoin", quote.from).put("toCoin", quote.to)
                .put("requestAmount", quote.amount).put("orderType", "market").put("quoteId", quote.id)
            val response = api.request("../v2/mobile/convert/request", body, private = true, expectedSessionToken = token)
            // The notice is set before the history reload, so if the reload fails the notice still
            // shows next to an error, and uncertain may be set because any failure in a write
            // block counts.
            if (sessions.session.value?.token == token) mutable.update {
                it.copy(notice = response.optString("message", "Conversion completed"))
            }
            val received = history(token)
            if (sessions.session.value?.token == token) mutable.update { it.copy(history = received) }
        }
    }

    /**
     * Places a limit order at price, then reloads open orders and history; state changes only
     * after all three calls succeed, so a failure after submission shows just an error.
     */
    fun limit(from: String, to: String, amount: String, price: String) = launch(write = true) { token ->
        if (mutable.value.uncertain) error("Review conversion history before continuing.")
        clearQuote()
        val body = JSONObject().put("fromCoin", from).put("toCoin", to).put("requestAmount", amount)
            .put("orderType", "limit").put("convertPrice", price)
        val response = api.request("../v2/mobile/convert/request", body, private = true, expectedSessionToken = token)
        val orders = api.request("../v2/mobile/convert/orders", private = true, expectedSessionToken = token)
            .getJSONArray("list").rows()
        val received = history(token)
        if (sessions.session.value?.token == token) mutable.update {
            it.copy(activeOrders = orders, notice = response.optString("message", "Limit conversion submitted."), history = received)
        }
    }

    /**
     * Clears uncertain, the only way besides a session reset to allow writes again.
     */
    fun reviewedHistory() = mutable.update { it.copy(uncertain = false) }

    /**
     * Cancels order id and reloads orders and history; a cancel counts as a write, so its failures
     * can set uncertain too.
     */
    fun cancel(id: String) = launch(write = true) { token ->
        if (mutable.value.uncertain) error("Review conversion history before cancelling again.")
        val response = api.request("../v2/mobile/convert/cancel", JSONObject().put("orderId", id), private = true, expectedSessionToken = token)
        val orders = api.request("../v2/mobile/convert/orders", private = true, expectedSessionToken = token)
            .getJSONArray("list").rows()
        val received = history(token)
        if (sessions.session.value?.token == token) mutable.update {
            it.copy(activeOrders = orders, notice = response.optString("message", "Cancellation processed"), history = received)
        }
    }
}

/**
 * Builds a pair from fromCurrency and toCurrency, or returns null when either object is absent or
 * its trimmed symbol is blank or the text "null".
 */
fun JSONObject.convertPair(): ConvertPair? {
    val from = optJSONObject("fromCurrency") ?: return null
    val to = optJSONObject("toCurrency") ?: return null
    val fromSymbol = from.optString("currencySymbol").trim()
    val toSymbol = to.optString("currencySymbol").trim()
    if (fromSymbol.isBlank() || toSymbol.isBlank() || fromSymbol == "null" || toSymbol == "null") return null
    return ConvertPair(
        from = fromSymbol,
        to = toSymbol,
        fromIcon = from.convertPairLogo(),
        toIcon = to.convertPairLogo()
    )
}

// First usable icon value among the known keys, or an empty string.
private fun JSONObject.convertPairLogo(): String = listOf("image", "icon", "logo")
    .asSequence()
    .map { optString(it).trim() }
    .firstOrNull { it.isNotBlank() && it != "null" }
    .orEmpty()

/**
 * Maps each symbol to its icon and skips blank icons; a symbol found in several pairs keeps the
 * icon from the last pair, so BTC with icon a and then b maps to b.
 */
fun List<ConvertPair>.convertAssetIcons(): Map<String, String> = buildMap {
    this@convertAssetIcons.forEach { pair ->
        if (pair.fromIcon.isNotBlank()) put(pair.from, pair.fromIcon)
        if (pair.toIcon.isNotBlank()) put(pair.to, pair.toIcon)
    }
}

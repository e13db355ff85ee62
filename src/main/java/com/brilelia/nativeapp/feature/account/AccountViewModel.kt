/*
 * Holds the account screen's state in one StateFlow and fills it from account endpoints tied to
 * the current session token. A collector on the session flow cancels running work, clears
 * freshness, resets state and refetches whenever the session changes. Each coroutine captures the
 * token at launch and only writes state, marks freshness or clears the session if that token is
 * still current afterwards, so results from an old session are dropped. A 401 ApiException clears
 * the session, which feeds back through the collector and resets everything. Refresh and history
 * cancel their previous job, while an account operation is refused while another is busy.
 */
package com.brilelia.nativeapp.feature.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.AccountReadEpoch
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.data.ReadFreshness
import com.brilelia.nativeapp.feature.spot.SpotApi
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    /**
     * The initial signedIn flag mirrors whatever session exists at construction, before the
     * collector runs.
     */
    private val mutable = MutableStateFlow(AccountState(signedIn = sessions.session.value != null))
    val state: StateFlow<AccountState> = mutable.asStateFlow()
    private var refreshJob: Job? = null
    private var operation: Job? = null
    private var historyJob: Job? = null
    /**
     * Built with 15_000L; ensureFresh asks it whether a refetch is needed, and refresh marks it
     * with the read epoch after a successful read.
     */
    internal val freshness = ReadFreshness(15_000L)

    init {
        viewModelScope.launch {
            sessions.session.collectLatest { session ->
                refreshJob?.cancel()
                historyJob?.cancel()
                operation?.cancel()
                freshness.clear()
                mutable.value = AccountState(signedIn = session != null)
                refresh()
            }
        }
    }

    fun ensureFresh() {
        // The null-safe comparison treats a missing job as not running, so the first call
        // refetches unless freshness already reports fresh.
        if (refreshJob?.isActive != true && !freshness.fresh()) refresh()
    }

    fun refresh() {
        refreshJob?.cancel()
        val token = sessions.session.value?.token
        // The epoch is captured before the request starts, so the mark records the epoch in effect
        // when the read began rather than when it finished.
        val epoch = AccountReadEpoch.current()
        refreshJob = viewModelScope.launch {
            try {
                mutable.update { it.copy(loading = true, error = null) }
                if (token == null) {
                    // Without a session only a public market request is made.
                    api.request("markets/list?tab=Spot&quote=USDT&page=1&pageSize=1")
                    // Ready is set only if the user is still signed out once the request returns.
                    if (sessions.session.value?.token == null) mutable.update { it.copy(ready = true, stale = false) }
                    if (sessions.session.value?.token == token) freshness.mark(epoch)
                    return@launch
                }
                // Both requests run in parallel inside coroutineScope; if either throws, the other
                // is cancelled and the exception reaches the catch below.
                val (profileRoot, walletRoot) = coroutineScope {
                    val profile = async { api.request("user/getMyProfile", private = true, expectedSessionToken = token).getJSONObject("data") }
                    val wallet = async { api.request("../v2/wallet/getWalletCurrency", private = true, expectedSessionToken = token) }
                    profile.await() to wallet.await()
                }
                // A session change during the fetch discards both responses without touching
                // state.
                if (sessions.session.value?.token != token) return@launch
                // The id falls back to _id, and a blank displayName falls back to username.
                val profile = AccountProfile(
                    profileRoot.optString("id", profileRoot.optString("_id")),
                    profileRoot.optString("displayName").ifBlank { profileRoot.optString("username") },
                    profileRoot.optString("email"),
                    profileRoot.optString("phoneno"),
                    profileRoot.optString("country"),
                    profileRoot.optString("kycstatus"), profileRoot.optInt("tfaStatus") == 1,
                    profileRoot.optString("username"),
                    profileRoot.optString("address"),
                    profileRoot.optString("zipcode")
                )
                val assets = walletRoot.getJSONArray("data").rows().map {
                    // currencySymbol is read with getString, so a row without it throws and fails
                    // the whole refresh instead of producing a partial asset list.
                    AccountAsset(it.optString("currencyId"), it.getString("currencySymbol"), it.money("balance"), it.money("hold"), it.money("p2pAmount"), it.money("p2pHold"), it.money("perpetualAmount"), it.money("perpetualHold"), it.optString("image"))
                }
                mutable.update { it.copy(profile = profile, assets = assets, totalUsd = walletRoot.money("assetEstimateUSD"), updatedAt = System.currentTimeMillis(), ready = true, stale = false) }
                if (sessions.session.value?.token == token) freshness.mark(epoch)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (sessions.session.value?.token == token) {
                    // Clearing the session triggers the collector, which resets state, so no error
                    // is written here; any other failure also sets ready to false.
                    if (cause is ApiException && cause.code == 401) sessions.clear()
                    else mutable.update { it.copy(error = cause.message ?: "Account data unavailable", ready = false) }
                }
            } finally {
                // A cancelled job skips this, so a refresh that replaced it keeps loading set
                // until it finishes itself.
                if (isActive && sessions.session.value?.token == token) mutable.update { it.copy(loading = false) }
            }
        }
    }

    fun saveProfile(username: String, address: String, zipcode: String) = accountOperation {
        // The callback receives no token, so the block reads the current one again.
        val token = sessions.session.value?.token ?: return@accountOperation
        api.request("../v2/mobile/account/profile", JSONObject().put("username", username).put("address", address).put("zipcode", zipcode), true, token)
        if (sessions.session.value?.token == token) {
            mutable.update { it.copy(message = "Profile saved") }
            // The refresh is launched as its own job, so the busy flag is cleared by this
            // operation's finally, not by the refresh.
            refresh()
        }
    }

    fun activity() = accountOperation {
        val token = sessions.session.value?.token ?: return@accountOperation
        // Entries come from the history array, and each id falls back to _id.
        val activity = api.request("../v2/user/loginHistory", private = true, expectedSessionToken = token).getJSONArray("history").rows().map { AccountActivity(it.optString("id", it.optString("_id")), it.optString("dateTime"), it.optString("type"), it.optString("ip")) }
        if (sessions.session.value?.token == token) mutable.update { it.copy(activity = activity) }
    }

    private fun accountOperation(block: suspend () -> Unit) {
        // Only one account operation runs at a time.
        if (mutable.value.operationBusy) return
        // Without a session the call returns before the busy flag is set.
        val token = sessions.session.value?.token ?: return
        mutable.update { it.copy(error = null, operationBusy = true, message = null) }
        operation = viewModelScope.launch {
            try { block() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
                if (sessions.session.value?.token == token) {
                    if (cause is ApiException && cause.code == 401) sessions.clear()
                    else mutable.update { it.copy(error = cause.message ?: "Account request failed") }
                }
            } finally {
                // The flag is cleared only while the same token is current; after a session change
                // the collector has already replaced the state.
                if (sessions.session.value?.token == token) mutable.update { it.copy(operationBusy = false) }
            }
        }
    }

    fun history(category: String = "all", more: Boolean = false) {
        val session = sessions.session.value ?: return
        historyJob?.cancel()
        val current = mutable.value
        // With more set and an unchanged category, the offset is the number of rows already
        // loaded, for example 20 rows gives offset 20; a new category or a first load starts at 0.
        val offset = if (more && current.historyCategory == category) current.history.size else 0
        // Switching category empties the list at once, while reloading the same category keeps the
        // old rows visible until the response replaces them.
        mutable.update { it.copy(historyLoading = true, historyError = null, historyCategory = category, history = if (current.historyCategory == category) it.history else emptyList()) }
        historyJob = viewModelScope.launch {
            try {
                val root = api.request("wallet/account-history?category=$category&offset=$offset", private = true, expectedSessionToken = session.token)
                if (sessions.session.value?.token == session.token) {
                    val rows = root.getJSONArray("data").rows().map { AccountHistoryRow(it.getString("id"), it.optString("type"), it.optString("asset"), it.optString("amount"), it.optString("status"), it.optString("date")) }
                    // Paged results are appended; distinctBy keeps the first row for each id, so
                    // rows repeated across pages appear once.
                    mutable.update { it.copy(history = (if (offset > 0) it.history + rows else rows).distinctBy(AccountHistoryRow::id), historyMore = root.optBoolean("hasMore")) }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                if (sessions.session.value?.token == session.token) {
                    if (cause is ApiException && cause.code == 401) sessions.clear()
                    else mutable.update { it.copy(historyError = cause.message ?: "History unavailable") }
                }
            } finally {
                // A superseded history job leaves the loading flag to the job that replaced it.
                if (isActive && sessions.session.value?.token == session.token) mutable.update { it.copy(historyLoading = false) }
            }
        }
    }

    fun signOut() {
        // Sign-out is not tracked by a Job, so each call sends its own request.
        val token = sessions.session.value?.token ?: return
        viewModelScope.launch {
            try {
                api.request("../v2/mobile/auth/signout", JSONObject(), true, token)
                // Only the explicitly signed-out token is cleared; a replacement session is independent.
                if (sessions.session.value?.token == token) sessions.clear()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A rejected token is cleared locally; other failures leave the session in place.
                if (sessions.session.value?.token == token) {
                    // A 401 means the server no longer accepts this token, so it is dropped
                    // locally just as a successful sign-out would drop it.
                    if (cause is ApiException && cause.code == 401) sessions.clear()
                    else mutable.update { it.copy(error = "Could not revoke session. Reconnect and retry sign out.") }
                }
            }
        }
    }
}

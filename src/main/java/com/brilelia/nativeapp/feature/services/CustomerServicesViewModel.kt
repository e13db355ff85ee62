/*
 * Holds the state of the support-case and trading-rewards screens in one StateFlow and exposes it
 * read-only as state. Most public actions run inside the inherited request helper, which hands
 * each block a session token, and they write results only while current(token) still holds.
 * Support loads increment supportRevision first, so refreshConversation, which runs outside
 * request, can drop a reply that raced with another support load. The uncertain flag is sticky:
 * status can raise it, but only reviewed or reset clears it, and the write actions refuse to run
 * while it is set.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import com.brilelia.nativeapp.feature.spot.rows
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class CustomerServicesViewModel(
    application: Application,
) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(CustomerServicesState())
    val state: StateFlow<CustomerServicesState> = mutable.asStateFlow()

    init {
        observeAccount()
    }

    override fun reset() {
        mutable.value = CustomerServicesState()
    }

    override fun status(
        busy: Boolean,
        error: String?,
        uncertain: Boolean,
    ) {
        // The flag is ORed with the old value, so once uncertain is true it stays true. For
        // example, a stored true followed by status(false, null, false) still leaves true.
        mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    }

    override fun finish() {
        mutable.update { it.copy(busy = false) }
    }

    fun reviewed() {
        mutable.update { it.copy(uncertain = false) }
    }

    fun support() {
        // The revision is bumped before the network call, so a refreshConversation already in
        // flight discards its result.
        request { token ->
            mutable.update { it.copy(supportRevision = it.supportRevision + 1) }
            val response =
                api.request("../v2/support/list", JSONObject(), true, token)
            // A missing or non-array "data" gives null here, and orEmpty turns that into an empty
            // list.
            val list = response.optJSONArray("data")?.rows().orEmpty()
            // Clearing ticket and notice means that loading the list also drops any open case
            // detail and message.
            if (current(token)) mutable.update { it.copy(supportItems = list, ticket = null, notice = null) }
        }
    }

    fun ticket(id: String) {
        request { token ->
            mutable.update { it.copy(supportRevision = it.supportRevision + 1, refreshError = null) }
            val response =
                api.request("../v2/support/get", JSONObject().put("id", id), true, token)
            // getJSONObject throws when "data" is absent, so the ticket keeps its old value in
            // that case.
            val item = response.getJSONObject("data")
            if (current(token)) mutable.update { it.copy(ticket = item) }
        }
    }

    fun createTicket(
        category: String,
        subject: String,
        message: String,
    ) {
        // check throws IllegalStateException with this message before any network call while
        // uncertain is set.
        request(true) { token ->
            check(!state.value.uncertain) { "Review existing cases before submitting again." }
            val created =
                api.request(
                    "../v2/support/create",
                    JSONObject()
                        .put("category", category)
                        .put("subject", subject.trim())
                        .put("message", message.trim()),
                    true,
                    token,
                )
            // The list is fetched again after creation so the new case shows up. The notice uses
            // the server's "message" field and falls back to "Case created." when it is missing.
            val response =
                api.request("../v2/support/list", JSONObject(), true, token)
            val list = response.optJSONArray("data")?.rows().orEmpty()
            if (current(token)) {
                mutable.update {
                    it.copy(
                        supportItems = list,
                        notice = created.optString("message", "Case created."),
                        caseCreated = it.caseCreated + 1,
                    )
                }
            }
        }
    }

    fun reply(
        id: String,
        message: String,
    ) {
        request(true) { token ->
            mutable.update { it.copy(supportRevision = it.supportRevision + 1) }
            // The revision bump comes before this check, so even a rejected reply invalidates a
            // pending conversation refresh.
            check(!state.value.uncertain) { "Refresh the conversation before sending again." }
            api.request(
                "../v2/support/reply",
                JSONObject().put("id", id).put("message", message.trim()),
                true,
                token,
            )
            val response =
                api.request("../v2/support/get", JSONObject().put("id", id), true, token)
            val item = response.getJSONObject("data")
            if (current(token)) {
                mutable.update {
                    it.copy(
                        ticket = item,
                        notice = "Reply added.",
                        replySent = it.replySent + 1,
                        refreshError = null,
                    )
                }
            }
        }
    }

    suspend fun refreshConversation(id: String) {
        // Without a session this returns quietly and sets no error.
        val token = sessions.session.value?.token ?: return
        val snapshot = state.value
        // The refresh is skipped while busy or when another case is shown. For example, with
        // ticket id "7" shown, a call with "8" returns here.
        if (snapshot.busy || snapshot.ticket?.optString("id") != id) return
        try {
            val response =
                api.request("../v2/support/get", JSONObject().put("id", id), true, token)
            val item = response.getJSONObject("data")
            // Skip stale results when another support request ran meanwhile
            if (!current(token) || state.value.busy || state.value.supportRevision != snapshot.supportRevision) return
            // The id is checked again because the user may have opened a different case while the
            // call ran.
            if (state.value.ticket?.optString("id") == id) mutable.update { it.copy(ticket = item, refreshError = null) }
        } catch (error: CancellationException) {
            // Coroutine cancellation uses this exception type on the JVM, so it is rethrown rather
            // than shown as a refresh error.
            throw error
        } catch (_: Exception) {
            // The error is shown only if the same case is still on screen.
            if (current(token) && state.value.ticket?.optString("id") == id) {
                mutable.update { it.copy(refreshError = "Conversation could not refresh. Reconnect or refresh this case.") }
            }
        }
    }

    fun rewards() {
        request { token ->
            val response = api.request("user/trading-rewards", private = true, expectedSessionToken = token)
            val item = response.getJSONObject("data")
            if (current(token)) mutable.update { it.copy(rewards = item, notice = null) }
        }
    }

    fun rewardAction(
        action: String,
        points: Int = 0,
    ) {
        request(true) { token ->
            check(action in listOf("sync", "checkin", "redeem") && !state.value.uncertain) { "Refresh rewards before continuing." }
            api.request(
                "user/trading-rewards/$action",
                JSONObject()
                    .put("requestId", UUID.randomUUID().toString())
                    .apply { if (action == "redeem") put("points", points) },
                true,
                token,
            )
            val response = api.request("user/trading-rewards", private = true, expectedSessionToken = token)
            val item = response.getJSONObject("data")
            if (current(token)) {
                mutable.update {
                    it.copy(
                        rewards = item,
                        notice =
                            when (action) {
                                "redeem" -> "Points redeemed. Fee credit updated."
                                "checkin" -> "Check-in saved."
                                else -> "Rewards synchronized."
                            },
                    )
                }
            }
        }
    }
}

/*
 * Loads the signed-in session's notifications and exposes them to the UI as a state flow. refresh
 * and markRead both go through request, which cancels any running job and sets busy. It then
 * launches one coroutine that can mark a notification read and then fetches the chosen inbox. Each
 * write back to the state is checked against the session captured at launch. A collector started
 * in init cancels the work and resets the state whenever the session changes after that.
 */
package com.brilelia.nativeapp.feature.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.spot.SpotApi
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class NotificationsViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    private val mutable = MutableStateFlow(NotificationsState())
    val state: StateFlow<NotificationsState> = mutable.asStateFlow()
    /**
     * Holds the single request in flight; each new request cancels it first.
     */
    private var job: Job? = null

    init {
        viewModelScope.launch {
            // drop(1) skips the current session that the StateFlow replays on collect, so only
            // later changes reset the state.
            sessions.session.drop(1).collect { job?.cancel(); mutable.value = NotificationsState() }
        }
    }

    fun refresh(unreadOnly: Boolean = mutable.value.unreadOnly) = request(unreadOnly)

    fun markRead(id: String) {
        // A mark-read that arrives while a load runs is ignored rather than cancelling that load;
        // refresh has no such guard.
        if (mutable.value.busy) return
        request(mutable.value.unreadOnly, id)
    }

    private fun request(unreadOnly: Boolean, readId: String? = null) {
        val identity = sessions.session.value ?: return
        job?.cancel()
        mutable.update { it.copy(busy = true, unreadOnly = unreadOnly, error = null) }
        // busy is cleared in finally only when this job was not cancelled, so a replaced job
        // leaves busy set for the request that replaced it.
        job = viewModelScope.launch {
            try {
                if (readId != null) {
                    // Marking read runs before the fetch, so the reloaded list already includes
                    // the change.
                    api.request("notification/readNotification", JSONObject().put("notifyId", JSONArray().put(readId)), true, identity.token)
                }
                // Request only the inbox being displayed.
                val endpoint = if (unreadOnly) "notification/getAllNotification" else "notification/getAllClearedNotification"
                // The unread endpoint gets an empty JSON object as its body, and the archive
                // endpoint gets null.
                val data = api.request(endpoint, if (unreadOnly) JSONObject() else null, true, identity.token)
                val rows = data.getJSONArray("data").rows().map { item ->
                    val recipients = item.optJSONArray("userList")
                    // read is true only when userList (the users who read it) names the current
                    // userId; a missing list gives false.
                    AccountNotification(
                        id = item.getString("id"), title = item.optString("title"), message = item.optString("message"),
                        date = item.optString("createdDate"),
                        read = recipients?.rows()?.any { it.optString("usersId") == identity.userId } == true,
                    )
                }
                if (sessions.session.value == identity) mutable.update { it.copy(rows = rows) }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is never reported as an error.
                throw error
            } catch (error: Exception) {
                if (sessions.session.value == identity) mutable.update { it.copy(error = error.message ?: "Notifications unavailable") }
            } finally { if (sessions.session.value == identity && coroutineContext[Job]?.isCancelled != true) mutable.update { it.copy(busy = false) } }
        }
    }
}

/*
 * Decides whether the app may be used by checking the stored session against the server's profile
 * and publishing an AppAccess state. The init collector reruns verify on every session emission,
 * and each run replaces the previous check. A matching user id grants access. A 401 clears the
 * session, and other failures report Unavailable.
 */
package com.brilelia.nativeapp.feature.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.SpotApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppAccessViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    private var validation: Job? = null
    /**
     * Starts as Checking when a session exists, so a stored session is never shown as granted
     * before verification.
     */
    private val mutable = MutableStateFlow<AppAccess>(
        if (sessions.session.value == null) AppAccess.SignedOut else AppAccess.Checking,
    )
    val state = mutable.asStateFlow()

    init {
        viewModelScope.launch { sessions.session.collect { verify() } }
    }

    fun verify() {
        // Stops an older check so it cannot race the new one.
        validation?.cancel()
        val session = sessions.session.value
        if (session == null) {
            mutable.value = AppAccess.SignedOut
            return
        }
        // Re-checking an already granted token keeps Granted, so the state does not drop back to
        // Checking.
        if ((mutable.value as? AppAccess.Granted)?.token != session.token) {
            mutable.value = AppAccess.Checking
        }

        validation = viewModelScope.launch {
            try {
                val response = api.request("user/getMyProfile", private = true, expectedSessionToken = session.token)
                val profile = response.getJSONObject("data")
                // Falls back to _id when id is blank.
                val userId = profile.optString("id").ifBlank { profile.optString("_id") }
                check(userId == session.userId) { "Account verification failed. Sign in again." }
                // Grants only if the session is still the one this check started with.
                if (sessions.session.value == session) {
                    mutable.value = AppAccess.Granted(session.token)
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation by a newer verify is not reported as Unavailable.
                throw error
            } catch (error: Exception) {
                // The session changed while verifying; its own check decides the state.
                if (sessions.session.value != session) return@launch
                if (error is ApiException && error.code == 401) {
                    sessions.clear()
                    mutable.value = AppAccess.SignedOut
                } else {
                    mutable.value = AppAccess.Unavailable(
                        "Could not verify your account. Check your connection and retry.",
                    )
                }
            }
        }
    }

    fun signInAgain() {
        sessions.clear()
        mutable.value = AppAccess.SignedOut
    }
}

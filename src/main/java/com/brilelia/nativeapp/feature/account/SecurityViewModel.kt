/*
 * Runs the account security screen: changing the password, starting authenticator enrollment, and
 * turning the authenticator on or off. Each public action sends its payload through request, which
 * calls a mobile account endpoint with the current session token and writes the outcome into the
 * SecurityState flow. The session collector and clear reset the screen, and a generation counter
 * keeps an old request from marking the new state as idle.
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
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class SecurityViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    private val mutable = MutableStateFlow(SecurityState())
    val state = mutable.asStateFlow()
    private var operation: Job? = null
    /**
     * Bumped by clear; each request saves it so that only the latest request can set busy back to
     * false.
     */
    private var generation = 0
    /**
     * Token from a rotation this class started, so the collector can tell that emission apart from
     * outside session changes.
     */
    private var rotationToken: String? = null

    init {
        // Any session change other than our own token rotation resets the screen.
        viewModelScope.launch {
            // drop(1) skips the value already present at subscription, so only later changes are
            // acted on.
            sessions.session.drop(1).collect { session ->
                if (session?.token != null && session.token == rotationToken) {
                    rotationToken = null
                } else {
                    clear()
                }
            }
        }
    }
    fun clear() {
        generation += 1
        operation?.cancel()
        rotationToken = null
        mutable.value = SecurityState()
    }

    private fun request(path: String, payload: JSONObject, passwordChange: Boolean = false) {
        // A call made while another is busy, or with no session token, is ignored rather than
        // queued.
        if (mutable.value.busy) return
        val token = sessions.session.value?.token ?: return
        val requestGeneration = generation
        mutable.update { it.copy(busy = true, error = null, message = null) }
        operation = viewModelScope.launch {
            try {
                val response = api.request("../v2/mobile/account/$path", payload, private = true, expectedSessionToken = token)
                // If the session changed while waiting, the response is discarded.
                if (sessions.session.value?.token != token) return@launch
                if (passwordChange) {
                    sessions.clear(); mutable.value = SecurityState(message = "Password changed. Sign in again.")
                } else {
                    val sessionToken = response.optString("sessionToken")
                    if (sessionToken.isNotBlank()) {
                        // Set before rotate so that the collector keeps this message instead of
                        // clearing the state.
                        rotationToken = response.getString("sessionToken")
                        sessions.rotate(response)
                        mutable.value = SecurityState(message = response.optString("message"))
                        return@launch
                    }
                    // With no new token, the response is read as enrollment data; authenticator
                    // later sends its enrollmentToken back.
                    val data = response.optJSONObject("data")
                    mutable.update {
                        it.copy(
                            secret = data?.optString("secret"),
                            enrollmentToken = data?.optString("enrollmentToken"),
                        )
                    }
                }
            } catch (exception: Exception) {
                // Rethrown so that coroutine cancellation keeps propagating.
                if (exception is CancellationException) throw exception
                if (sessions.session.value?.token == token) {
                    if (exception is ApiException && exception.code == 401) sessions.clear()
                    mutable.update { it.copy(error = exception.message ?: "Security request failed") }
                }
            } finally {
                // For example, if clear runs mid-request, generation goes from 0 to 1, so this
                // request (which saved 0) leaves busy untouched.
                if (generation == requestGeneration) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    fun password(old: String, new: String, confirm: String) = request("password", JSONObject()
        .put("oldPassword", old).put("newPassword", new).put("confirmNewPassword", confirm), true)

    fun enrollment() = request("tfa/start", JSONObject())

    /**
     * enabled is the current setting: true sends "disable".
     */
    fun authenticator(enabled: Boolean, code: String) = request("tfa", JSONObject()
        .put("action", if (enabled) "disable" else "enable")
        .put("code", code)
        .put("enrollmentToken", mutable.value.enrollmentToken ?: ""))
}

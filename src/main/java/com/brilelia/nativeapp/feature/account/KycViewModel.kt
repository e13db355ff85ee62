/*
 * Drives an identity verification flow by calling the KYC endpoints with the current session token
 * and folding each JSON reply into one KycState flow that the UI observes. Public actions all go
 * through request, which lets only one call run at a time using the busy flag. Results are dropped
 * when the signed-in session changes mid-call, and a collector started in init resets the state on
 * every later session change. The native verification step hands control back through
 * nativeLaunched and nativeFinished, and nativeFinished triggers a fresh status refresh.
 */
package com.brilelia.nativeapp.feature.account

import android.app.Application
import android.net.Uri
import android.util.Base64

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.SpotApi

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class KycViewModel(application: Application) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private val api = SpotApi(sessions.store)
    private val mutable = MutableStateFlow(KycState())
    /**
     * Holds the running request so a session change can cancel it.
     */
    private var job: Job? = null

    val state: StateFlow<KycState> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            // drop(1) skips the session held when collection starts, so only later session changes
            // cancel the job and reset the state.
            sessions.session.drop(1).collect {
                job?.cancel()
                mutable.value = KycState()
            }
        }
    }

    /**
     * Passes no body, while start sends an empty JSON object to the mobile session endpoint.
     */
    fun refresh() = request("didit/status")
    fun start() = request("native-session") { JSONObject() }
    fun address(address: String) {
        val trimmed = address.trim()
        // Counts the trimmed text, so a 14-character address with surrounding spaces is rejected
        // with a message and no request is sent.
        if (trimmed.length !in 15..500) {
            mutable.update { it.copy(message = "Enter your full current residential address (15–500 characters).") }
            return
        }
        request("didit/current-address", continueAfterAddress = true) {
            JSONObject().put("address", trimmed)
        }
    }

    fun nativeFinished(error: String? = null) {
        mutable.update {
            it.copy(
                sessionToken = null,
                error = error,
            )
        }
        // Reloads the status so the outcome of the native step shows up in the state.
        refresh()
    }

    fun nativeLaunched() {
        // Removes the one-time session token from the state once the native flow has it.
        mutable.update {
            it.copy(
                sessionToken = null,
            )
        }
    }

    // Not available in this build; always fails.
    fun scenario(outcome: String) {
        throw IllegalStateException("Check failed.")
    }

    // Not available in this build; always fails.
    fun upload(slot: String, uri: Uri) {
        throw IllegalStateException("Check failed.")
    }

    // Not available in this build; always fails.
    fun photo(bytes: ByteArray) {
        throw IllegalStateException("Check failed.")
    }

    private fun scenarioRequest(reference: String, outcome: String): JSONObject {
        return JSONObject().put("reference", reference).put("outcome", outcome)
    }

    private fun photoRequest(reference: String, bytes: ByteArray): JSONObject {
        // The limit is 1_048_576 bytes, and NO_WRAP keeps the Base64 text free of line breaks.
        if (bytes.size > 1_048_576) throw IllegalArgumentException("Photo exceeds 1 MB.")
        return JSONObject().put("reference", reference).put("slot", "selfie").put("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    private suspend fun uploadRequest(reference: String, slot: String, uri: Uri): JSONObject {
        val bytes = withContext(Dispatchers.IO) {
            getApplication<Application>().contentResolver.openInputStream(uri)?.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // Reads at most one byte past the limit so an oversized document is detected.
                while (output.size() <= 1_048_576) {
                    // Each read asks for at most one byte beyond the limit; with 1_048_576 bytes
                    // already buffered the loop runs once more and reads one byte, so a larger
                    // document ends at 1_048_577 bytes and is rejected below.
                    val read = stream.read(buffer, 0, minOf(buffer.size, 1_048_577 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalStateException("Could not open document")
        }
        if (bytes.size > 1_048_576) throw IllegalArgumentException("Choose a document up to 1 MB.")
        return JSONObject()
            .put("reference", reference)
            .put("slot", slot)
            .put("content", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    private fun request(path: String, continueAfterAddress: Boolean = false, body: suspend () -> JSONObject? = { null }) {
        // A second action while one is running is ignored, and with no signed-in session nothing
        // happens at all.
        if (mutable.value.busy) return
        val token = sessions.session.value?.token ?: return
        mutable.update { it.copy(busy = true, message = null) }
        job = viewModelScope.launch {
            try {
                val endpoint = if (path == "native-session") "../v2/mobile/kyc/session" else "../v2/kyc/$path"
                // The first reply is kept only when no follow-up call is needed.
                val response = api.request(endpoint, body(), true, token)
                val session = if (continueAfterAddress) {
                    // After an address is saved, the session is fetched again and that reply
                    // supplies the state.
                    api.request("../v2/mobile/kyc/session", JSONObject(), true, token)
                } else {
                    response
                }
                val didit = session.optJSONObject("didit")
                // A blank or literal "null" top-level URL falls back to didit.url.
                val nextUrl = session.optString("verification_url").takeUnless { it.isBlank() || it == "null" }
                    ?: didit?.optString("url")?.takeUnless { it.isBlank() || it == "null" }
                // Ignore the response if the customer session changed while the request was running.
                if (sessions.session.value?.token == token) mutable.update {
                    // Fields missing from the reply keep their previous values, except reason,
                    // which resets to empty when absent.
                    it.copy(
                        status = if (session.has("kycstatus")) session.getInt("kycstatus") else it.status,
                        verificationUrl = nextUrl,
                        sessionToken = session.optString("sessionToken").takeUnless { value -> value.isBlank() || value == "null" },
                        requiresAddress = didit?.optBoolean("requiresAddress") ?: it.requiresAddress,
                        addressSubmitted = if (continueAfterAddress) true else didit?.optBoolean("addressSubmitted") ?: it.addressSubmitted,
                        requiresStepUp = didit?.optBoolean("requiresStepUp") ?: it.requiresStepUp,
                        recoveryAllowed = didit?.optBoolean("recoveryAllowed") ?: it.recoveryAllowed,
                        reviewRequired = didit?.optBoolean("reviewRequired") ?: it.reviewRequired,
                        providerAvailable = session.optJSONObject("policy")?.optBoolean("available") ?: it.providerAvailable,
                        retryAt = didit?.let { value -> System.currentTimeMillis() + value.optLong("retryAfter").coerceAtLeast(0) * 1_000 } ?: it.retryAt,
                        reason = didit?.optString("reason")?.takeUnless { value -> value == "null" } ?: "",
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation stops the coroutine and is not shown as an error
                // message.
                throw cancelled
            } catch (error: Exception) {
                // A 401 for the current session signs out; the session collector in init then
                // resets this state.
                if (sessions.session.value?.token == token && error is ApiException && error.code == 401) {
                    sessions.clear()
                } else if (sessions.session.value?.token == token) {
                    // A retryAfterSeconds of 10 sets retryAt to now plus 10_000 ms; without it the
                    // previous retryAt stays.
                    mutable.update {
                        it.copy(
                            retryAt = (error as? ApiException)?.retryAfterSeconds?.let { seconds -> System.currentTimeMillis() + seconds * 1_000L } ?: it.retryAt,
                            message = error.message ?: "Verification unavailable",
                        )
                    }
                }
            } finally {
                // Clears busy only for the same session, because a session change replaces the
                // whole state.
                if (sessions.session.value?.token == token) mutable.update { it.copy(busy = false) }
            }
        }
    }
}

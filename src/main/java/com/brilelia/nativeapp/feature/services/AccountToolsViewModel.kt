/*
 * Holds the account tools screen state in one StateFlow and runs export listing, export creation,
 * CSV saving, closure eligibility and account closure through the inherited request wrapper. Each
 * action gets a token, passes it to api.request, and writes results into the state only when
 * current(token) returns true, so responses for another token are dropped. The overridden reset,
 * status and finish hooks drive the busy and error fields. A raised uncertain flag blocks
 * createExport, closureCode and close until reviewed() clears it.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import android.net.Uri
import com.brilelia.nativeapp.feature.spot.rows
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class AccountToolsViewModel(application: Application) :
    AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(AccountToolsState())
    /**
     * The UI reads only this view, and every write goes through mutable.update, so concurrent
     * updates cannot overwrite each other's fields.
     */
    val state: StateFlow<AccountToolsState> = mutable.asStateFlow()

    init {
        observeAccount()
    }

    override fun reset() {
        mutable.value = AccountToolsState()
    }

    override fun status(busy: Boolean, error: String?, uncertain: Boolean) {
        // Once a result is uncertain it stays flagged until reviewed() clears it.
        mutable.update {
            it.copy(
                busy = busy,
                error = error,
                uncertain = it.uncertain || uncertain,
            )
        }
    }

    override fun finish() {
        // Only busy is cleared here; error, message and uncertain keep their values.
        mutable.update { it.copy(busy = false) }
    }

    fun reviewed() {
        mutable.update { it.copy(uncertain = false) }
    }

    fun refreshExports() {
        request { exports(it) }
    }

    private suspend fun exports(token: String) {
        val data =
            api.request("../v2/mobile/tools/exports", private = true, expectedSessionToken = token)
        // optJSONArray returns null when kinds is missing or is not an array, so kinds becomes an
        // empty list instead of throwing.
        val kinds = data.optJSONArray("kinds")?.let { a ->
            (0 until a.length()).map(a::getString)
        }.orEmpty()
        // Both lists are parsed first, but if the token is no longer current they are discarded
        // and the state stays unchanged.
        if (!current(token)) return
        val List = data.optJSONArray("data")?.rows().orEmpty()
        mutable.update { currentState ->
            currentState.copy(exports = List, kinds = kinds)
        }
    }

    fun createExport(kind: String, from: String, to: String) {
        request(true) { token ->
            val currentState = state.value
            // The guard runs before the POST, so a create whose outcome was uncertain cannot be
            // repeated blindly; check throws IllegalStateException with this message.
            check(!currentState.uncertain) { "Review export history before retrying." }
            api.request(
                "../v2/mobile/tools/exports",
                JSONObject()
                    .put("kind", kind)
                    .put("from", from)
                    .put("to", to)
                    .put("requestId", UUID.randomUUID().toString()),
                true,
                token,
            )
            // The list is reloaded with the same token so the new export appears in history, and
            // the message is set only after that reload.
            exports(token)
            if (current(token)) mutable.update {
                it.copy(message = "Export snapshot ready. Save it from history.")
            }
        }
    }

    fun saveExport(id: String, uri: Uri) {
        request { token ->
            val data =
                api.request("../v2/mobile/tools/exports/$id", private = true, expectedSessionToken = token)
            val export = data.getJSONObject("data")
            check(current(token)) { "Check failed." }
            withContext(Dispatchers.IO) {
                // Mode "wt" truncates the target, so a shorter CSV leaves no trailing bytes from
                // an older, longer file; a null stream falls through to error().
                getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { output ->
                    output.write(
                        export.getString("csv").toByteArray(Charsets.UTF_8),
                    )
                } ?: error("Selected file cannot be written")
            }
            if (current(token)) mutable.update { value ->
                value.copy(message = "CSV saved to the selected file.")
            }
        }
    }

    fun eligibility() {
        request { token ->
            mutable.update { it.copy(eligible = false, message = null) }
            val data = (
                api.request(
                    "../v2/mobile/tools/closure",
                    private = true,
                    expectedSessionToken = token,
                )
                ).getJSONObject("data")
            val blockers = data.getJSONArray("blockers")
                .let { a ->
                    (0 until a.length()).map { index -> a.getString(index) }
                }
            if (current(token)) {
                mutable.update { currentState ->
                    currentState.copy(
                        blockers = blockers,
                        eligible = blockers.isEmpty(),
                    )
                }
            }
        }
    }

    fun closureCode(reason: String) {
        request(true) { token ->
            check(!state.value.uncertain) { "Check failed." }
            val data =
                api.request(
                    "../v2/mobile/tools/closure/code",
                    JSONObject().put("reason", reason),
                    true,
                    token,
                )
            val detail = data.getJSONObject("data")
            if (current(token)) {
                mutable.update {
                    it.copy(
                        challenged = true,
                        expires = detail.getString("expiresAt"),
                        message = "Check your linked email for the verification code.",
                    )
                }
            }
        }
    }

    fun close(code: String) {
        request(true) { token ->
            check(!state.value.uncertain) { "Check failed." }
            val data =
                api.request(
                    "../v2/mobile/tools/closure/confirm",
                    JSONObject().put("emailOtp", code),
                    true,
                    token,
                )
            // optBoolean yields false when closed is missing, so sessions are cleared only on an
            // explicit true for a current token.
            if (data.getJSONObject("data").optBoolean("closed") && current(token)) {
                sessions.clear()
            }
        }
    }
}

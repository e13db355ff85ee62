/*
 * Loads content for a mode string and publishes it as ContentState. load runs inside request from
 * AccountFeatureModel, which supplies a session token; the mode picks one endpoint, and the result
 * is applied only while current(token) holds. The overrides let the base class reset state, set
 * busy and error, and clear busy.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ContentViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(ContentState())
    val state: StateFlow<ContentState> = mutable.asStateFlow()
    init { observeAccount() }
    override fun reset() { mutable.value = ContentState() }
    /**
     * The uncertain flag is not stored in ContentState.
     */
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) { mutable.update { it.copy(busy = busy, error = error) } }
    override fun finish() { mutable.update { it.copy(busy = false) } }

    fun load(mode: String) {
        request { token ->
            mutable.value = ContentState(mode = mode, busy = true)
            val response = when (mode) {
                "terms" -> api.request("../v2/mobile/content/policies")
                "fees" -> api.request("../v2/mobile/content/policies/fees")
                "research" -> api.request("common/getBlogs")
                "faq" -> {
                    // An empty FAQ comes back as an error with code 200.
                    try { api.request("faq/getFaq", JSONObject().put("type", "common")) } catch (error: ApiException) {
                        // Any other ApiException is rethrown.
                        if (error.code == 200 && error.message == "No records found!") JSONObject().put("status", true) else throw error
                    }
                }
                "announcements" -> api.request("user/getallannouncement", private = true, expectedSessionToken = token)
                else -> {
                    // Unknown modes throw IllegalArgumentException here. A policy segment must be
                    // lowercase letters only, so "policy:fees" passes and "policy:a-b" fails.
                    require(mode.startsWith("policy:"))
                    val segment = mode.removePrefix("policy:")
                    require(segment.matches(Regex("[a-z]+")))
                    api.request("../v2/mobile/content/policies/$segment")
                }
            }
            // A stale response is dropped without touching state.
            if (!current(token)) return@request
            // Research lists arrive under "message" and the others under "data". A missing array
            // leaves rows empty, as with the empty-FAQ fallback.
            val rows = if (mode == "research") response.optJSONArray("message")?.rows().orEmpty() else response.optJSONArray("data")?.rows().orEmpty()
            // Only the fees and policy modes keep the data object; every other mode sets policy to
            // null.
            val document = if (mode == "fees" || mode.startsWith("policy:")) response.optJSONObject("data") else null
            mutable.update { it.copy(rows = rows, policy = document) }
        }
    }
}

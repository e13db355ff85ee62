/*
 * Loads a merchant's profile, order statistics and feedback with three private requests tied to
 * the session tag, then publishes them together as one JSON object in the view model's state. A
 * shared revision counter lets a newer load supersede this one.
 */
package com.brilelia.nativeapp.feature.services

import android.net.Uri
import com.brilelia.nativeapp.feature.spot.SpotApi
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class MerchantProfileLoader(
    private val id: String,
    private val viewModel: P2pViewModel,
) {
    suspend operator fun invoke(tag: String) {
        require(id.isNotBlank())
        // Each load takes a fresh number, so any load started later makes this one's revision
        // stale and its results are discarded.
        viewModel.merchantRevision++
        val revision = viewModel.merchantRevision
        // The new id is set and the old merchant cleared before awaiting, so another merchant's
        // data never shows under this id.
        viewModel.mutable.update {
            it.copy(
                merchantId = id,
                merchant = null,
            )
        }
        val payload = JSONObject().put("advertiserNo", id)
        val profile = viewModel.api.request("p2p/advertiserDet", payload, true, tag)
            .optJSONObject("data") ?: error("Merchant profile is unavailable.")
        val stats = viewModel.api.request("p2p/getmyOrderDetails?advertiserNo=${Uri.encode(id)}", private = true, expectedSessionToken = tag)
            .getJSONObject("data")
        // Statistics for a different userId count as an unsupported server and fail the load
        // instead of showing mismatched figures.
        check(stats.optString("userId") == id) {
            "Merchant statistics are unavailable on this server. A server update is required."
        }
        val feedback = viewModel.api.request("p2p/getfeedbackDetails", payload, true, tag)
            .getJSONObject("data")
        // Only publish if this is still the latest merchant request for the current operation.
        if (viewModel.current(tag) && revision == viewModel.merchantRevision) {
            viewModel.mutable.update {
                it.copy(
                    merchant = JSONObject().put("profile", profile).put("stats", stats).put("feedback", feedback),
                )
            }
        }
    }
}

/** The merchant profile load for [id], run by [P2pViewModel.merchant] with the session token. */
internal fun merchantRequest(id: String, viewModel: P2pViewModel): suspend (String) -> Unit = MerchantProfileLoader(id, viewModel)::invoke

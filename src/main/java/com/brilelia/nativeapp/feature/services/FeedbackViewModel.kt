/*
 * Keeps the feedback screen's state in one flow: refresh loads history, upload turns a picked file
 * into a proof value, and submit posts rating, comment and proof, then reloads. Results are
 * applied only while current(token) still holds for the token the request used.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import android.net.Uri
import com.brilelia.nativeapp.feature.funding.readPaymentProof
import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import java.util.UUID

class FeedbackViewModel(application: Application) : AccountFeatureModel(application) {
    private val mutable = MutableStateFlow(FeedbackState())
    val state: StateFlow<FeedbackState> = mutable.asStateFlow()
    init { observeAccount() }
    override fun reset() { mutable.value = FeedbackState() }
    /**
     * uncertain is ORed in, so it stays true until reviewed() or reset() clears it.
     */
    override fun status(busy: Boolean, error: String?, uncertain: Boolean) = mutable.update { it.copy(busy = busy, error = error, uncertain = it.uncertain || uncertain) }
    override fun finish() = mutable.update { it.copy(busy = false) }

    fun reviewed() = mutable.update { it.copy(uncertain = false) }

    /**
     * A missing data array gives an empty history, not an error.
     */
    private suspend fun load(token:String){ val result = api.request("../v2/mobile/content/feedback",null,true,token); val rows = result.optJSONArray("data")?.rows() ?: emptyList(); if(current(token)) mutable.update{it.copy(history=rows)} }
    fun refresh() = request { load(it) }
    fun upload(uri: Uri) = request(true){ token ->
        val proof = readPaymentProof(getApplication(), uri)
        val value = api.paymentProof(proof.first, proof.second, token)
        if(current(token)) mutable.update{it.copy(proof=value)}
    }
    fun removeProof() = mutable.update { it.copy(proof=null) }
    fun submit(rating:Int, comment:String) = request(true){ token ->
        if(state.value.uncertain) throw IllegalStateException("Review feedback history before retrying.")
        // Each call gets a new UUID as requestId; with no proof, attachment is an empty string.
        val body=JSONObject().put("rating",rating).put("comment",comment).put("attachment",state.value.proof?:"").put("requestId",UUID.randomUUID().toString())
        val result=api.request("../v2/mobile/content/feedback",body,true,token)
        // If data or reference is missing, getJSONObject or getString throws, so proof, message
        // and reload are all skipped.
        if(current(token)) mutable.update{it.copy(proof=null,message="Feedback saved. Reference ${result.getJSONObject("data").getString("reference")}")}
        load(token)
    }
}

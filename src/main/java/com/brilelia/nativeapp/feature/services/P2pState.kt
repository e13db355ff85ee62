/*
 * Holds one immutable snapshot of screen data as raw JSON objects, text, flags and counters; every
 * field has a default, so P2pState() is an empty, idle state, and a change means a copy.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

/**
 * Lists default to empty rather than null, so readers need no null checks; the single objects and
 * every text field except userId may be null.
 */
data class P2pState(
    val pairs: List<JSONObject> = emptyList(),
    val offers: List<JSONObject> = emptyList(),
    val orders: List<JSONObject> = emptyList(),
    val detail: JSONObject? = null,
    val banks: List<JSONObject> = emptyList(),
    val receivingMethods: List<JSONObject> = emptyList(),
    val proof: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uncertain: Boolean = false,
    val userId: String = "",
    val conversationRevision: Int = 0,
    val chatSent: Int = 0,
    val conversationError: String? = null,
    val merchantId: String? = null,
    val merchant: JSONObject? = null,
    val merchantError: String? = null,
    val adsVisible: Boolean = false,
    val ads: List<JSONObject> = emptyList(),
    val adsTotal: Int = 0,
    val adEligibility: JSONObject? = null
)

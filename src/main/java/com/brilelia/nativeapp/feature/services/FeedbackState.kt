/*
 * Immutable snapshot of the feedback screen: history, attached proof and request status flags.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

data class FeedbackState(
    val history: List<JSONObject> = emptyList(),
    val proof: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uncertain: Boolean = false,
)

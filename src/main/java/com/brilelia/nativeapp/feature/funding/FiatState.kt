/*
 * Immutable fiat funding state: methods, active details and history kept as raw JSON, plus
 * declaration, proof, message, busy, error and uncertain fields.
 */
package com.brilelia.nativeapp.feature.funding

import org.json.JSONObject

data class FiatState(
    val methods: List<JSONObject> = emptyList(),
    val activeDetails: List<JSONObject> = emptyList(),
    val history: List<JSONObject> = emptyList(),
    val declaration: Boolean? = null,
    val proof: String? = null,
    val message: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val uncertain: Boolean = false
)

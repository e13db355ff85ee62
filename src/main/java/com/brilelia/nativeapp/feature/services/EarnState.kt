/*
 * Holds the earn screen's state: product and holding JSON lists, plus busy, uncertain, error and
 * message fields.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

data class EarnState(
    val products: List<JSONObject> = emptyList(),
    val holdings: List<JSONObject> = emptyList(),
    val busy: Boolean = false,
    val uncertain: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)

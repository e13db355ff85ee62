/*
 * Immutable screen state for recurring plans: raw JSON lists plus status fields, each defaulting
 * to empty, false or null.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

data class RecurringState(
    val pairs: List<JSONObject> = emptyList(),
    val plans: List<JSONObject> = emptyList(),
    val history: List<JSONObject> = emptyList(),
    val timezone: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uncertain: Boolean = false,
)

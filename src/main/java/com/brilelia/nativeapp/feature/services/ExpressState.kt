/*
 * Immutable state value with market names, JSON-backed method and quote lists, an optional input
 * object, message and order strings, and busy and uncertain flags.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

/**
 * Every field has a default, so ExpressState() is empty and idle, and the data class copy() can
 * change single fields.
 */
data class ExpressState(
    val markets: List<String> = emptyList(),
    val methods: List<JSONObject> = emptyList(),
    val quotes: List<JSONObject> = emptyList(),
    val input: JSONObject? = null,
    val notice: String? = null,
    val orderNo: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val uncertain: Boolean = false,
)

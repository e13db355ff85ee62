/*
 * Immutable snapshot of the convert screen; every change is a copy, and uncertain blocks quotes,
 * executions, limit orders and cancels until history is reviewed.
 */
package com.brilelia.nativeapp.feature.convert

import org.json.JSONObject

data class ConvertState(
    val pairs: List<ConvertPair> = emptyList(),
    val activeOrders: List<JSONObject> = emptyList(),
    val busy: Boolean = false,
    val quote: ConversionQuote? = null,
    val error: String? = null,
    val notice: String? = null,
    val uncertain: Boolean = false,
    val history: List<JSONObject> = emptyList()
)

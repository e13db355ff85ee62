/*
 * Immutable funding state: assets, details, a deposit address with its JSON data and an address
 * list, plus declaration, busy, error, message and uncertain fields.
 */
package com.brilelia.nativeapp.feature.funding

import org.json.JSONObject

data class FundingState(
    val assets: List<FundingAsset> = emptyList(),
    val details: JSONObject? = null,
    val address: String? = null,
    val addressData: JSONObject? = null,
    val addresses: List<JSONObject> = emptyList(),
    val declaration: Boolean? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uncertain: Boolean = false
)

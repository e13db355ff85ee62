/*
 * Snapshot of a content listing with its rows, an optional policy and request flags.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

data class ContentState(
    val mode: String = "",
    val rows: List<JSONObject> = emptyList(),
    val policy: JSONObject? = null,
    val busy: Boolean = false,
    val error: String? = null
)

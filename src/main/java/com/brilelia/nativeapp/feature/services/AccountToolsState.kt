/*
 * Immutable snapshot of the account tools screen: export records and eligibility details, plus the
 * busy, error and uncertain flags that the request lifecycle sets.
 */
package com.brilelia.nativeapp.feature.services

import androidx.compose.runtime.Immutable
import org.json.JSONObject

@Immutable
data class AccountToolsState(
    val exports: List<JSONObject> = emptyList(),
    val kinds: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
    val eligible: Boolean = false,
    val challenged: Boolean = false,
    val expires: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uncertain: Boolean = false
)

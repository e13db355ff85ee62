/*
 * Immutable Compose UI state holding two lists of JSON records plus busy, error, message and
 * uncertain flags.
 */
package com.brilelia.nativeapp.feature.funding

import androidx.compose.runtime.Stable
import org.json.JSONObject

/**
 * Every field has a default, so PaymentMethodsState() gives empty lists, nulls and false flags.
 */
@Stable
data class PaymentMethodsState(
  val savedMethods: List<JSONObject> = emptyList(),
  val allMethods: List<JSONObject> = emptyList(),
  val busy: Boolean = false,
  val error: String? = null,
  val message: String? = null,
  val uncertain: Boolean = false,
)

/*
 * Holds customer-services state in one immutable data class. Every field has an empty, null, false
 * or zero default, so CustomerServicesState() gives a blank state.
 */
package com.brilelia.nativeapp.feature.services

import org.json.JSONObject

data class CustomerServicesState(val supportItems: List<JSONObject> = emptyList(), val ticket: JSONObject? = null, val rewards: JSONObject? = null, val busy: Boolean = false, val error: String? = null, val notice: String? = null, val uncertain: Boolean = false, val supportRevision: Int = 0, val caseCreated: Int = 0, val replySent: Int = 0, val refreshError: String? = null)

package me.didit.sdk.transactions

/**
 * Travel Rule details of a transaction.
 */
data class DiditTravelRule(
    val status: String? = null,
    val protocol: String? = null,
    val required: Boolean? = null,
    val obligationsCount: Int? = null,
    val originatorData: Map<String, Any>? = null,
    val beneficiaryData: Map<String, Any>? = null,
    val metadata: Map<String, Any>? = null
)

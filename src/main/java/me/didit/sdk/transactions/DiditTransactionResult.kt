/*
 * Carries a transaction outcome: a required id plus optional statuses and required action.
 */
package me.didit.sdk.transactions

data class DiditTransactionResult(
    val transactionId: String,
    val status: String? = null,
    val travelRuleStatus: String? = null,
    val actionRequired: DiditTransactionActionRequired? = null
)

/*
 * Describes one party to a transaction, used as either the payload's subject or its counterparty;
 * every field defaults to null.
 */
package me.didit.sdk.transactions

data class DiditTransactionParticipant(
    val type: String? = null,
    val externalUserId: String? = null,
    val fullName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val dob: String? = null,
    val address: Map<String, Any?>? = null,
    val institutionInfo: Map<String, Any?>? = null,
    val device: Map<String, Any?>? = null,
    val paymentMethod: DiditTransactionPaymentMethod? = null,
)

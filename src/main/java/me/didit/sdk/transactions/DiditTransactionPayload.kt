/*
 * Bundles one transaction: txnId is the only required value, while info, both participants, travel
 * rule and free-form props stay null unless supplied.
 */
package me.didit.sdk.transactions

data class DiditTransactionPayload(
    val txnId: String,
    val txnDate: String? = null,
    val zoneId: String? = null,
    val type: String? = null,
    val info: DiditTransactionInfo? = null,
    val subject: DiditTransactionParticipant? = null,
    val counterparty: DiditTransactionParticipant? = null,
    val props: Map<String, Any?>? = null,
    val travelRule: DiditTravelRule? = null,
    val includeCryptoScreening: Boolean? = null,
)

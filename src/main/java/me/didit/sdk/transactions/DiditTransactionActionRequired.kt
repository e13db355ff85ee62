/*
 * Carries one follow-up step for a transaction: a required type plus optional, nullable session,
 * URL, status and expiry strings.
 */
package me.didit.sdk.transactions

/** Action required for the transaction. */
data class DiditTransactionActionRequired(
    val type: String,
    val url: String? = null,
    val sessionId: String? = null,
    val sessionToken: String? = null,
    val status: String? = null,
    val widgetSessionId: String? = null,
    val expiresAt: String? = null,
) {
    /**
     * Known values for type, though the field accepts any string.
     */
    companion object {
        const val TYPE_VERIFICATION_SESSION = "verification_session"
        const val TYPE_WALLET_OWNERSHIP = "wallet_ownership"
    }
}

/*
 * Turns a wallet exchange status string into a fixed outcome, using an exact and case-sensitive
 * match.
 */
package me.didit.sdk.features.idmethods

/** The outcome of a wallet exchange. */
internal enum class WalletOutcome {
    PENDING,
    VERIFIED,
    CANCELLED,
    TIMEOUT,
    FAILED,
    ;

    companion object {
        /**
         * Null, or any unlisted string such as "expired", yields FAILED rather than an error.
         */
        fun from(value: String?): WalletOutcome =
            when (value) {
                "pending" -> PENDING
                "verified" -> VERIFIED
                "cancelled" -> CANCELLED
                "timeout" -> TIMEOUT
                else -> FAILED
            }
    }
}

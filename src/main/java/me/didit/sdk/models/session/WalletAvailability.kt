package me.didit.sdk.models.session

/**
 * Wallet provider availability.
 *
 * Parsed from the `availability` string of a provider: `"coming_soon"` maps to
 * [COMING_SOON], anything else (including a missing value) to [AVAILABLE].
 */
enum class WalletAvailability {
    AVAILABLE,
    COMING_SOON;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "COMING_SOON" or an unknown value parses as
         * AVAILABLE.
         */
        fun from(value: String?): WalletAvailability = when (value) {
            "coming_soon" -> COMING_SOON
            else -> AVAILABLE
        }
    }
}

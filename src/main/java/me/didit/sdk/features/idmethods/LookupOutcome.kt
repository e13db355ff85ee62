/*
 * Turns a lookup result string into a fixed outcome, using an exact and case-sensitive match.
 */
package me.didit.sdk.features.idmethods

/** The outcome of a government-database lookup. */
internal enum class LookupOutcome {
    MATCH,
    PARTIAL_MATCH,
    NO_MATCH,
    PROVIDER_ERROR,
    ;

    companion object {
        /**
         * Null, or any unlisted string such as "MATCH", becomes PROVIDER_ERROR.
         */
        fun from(value: String?): LookupOutcome =
            when (value) {
                "match" -> MATCH
                "partial_match" -> PARTIAL_MATCH
                "no_match" -> NO_MATCH
                else -> PROVIDER_ERROR
            }
    }
}

package me.didit.sdk.features.idmethods

/** The next step Didit recommends after a lookup ("complete", "retry", "decline"; anything else falls back to the document flow). */
internal enum class LookupNextAction {
    COMPLETE,
    RETRY,
    FALLBACK_TO_DOCUMENT,
    DECLINE,
    ;

    companion object {
        /**
         * Null and any unrecognised string map to FALLBACK_TO_DOCUMENT, so a new server value
         * never throws.
         */
        fun from(value: String?): LookupNextAction =
            when (value) {
                "complete" -> COMPLETE
                "retry" -> RETRY
                "decline" -> DECLINE
                else -> FALLBACK_TO_DOCUMENT
            }
    }
}

package me.didit.sdk.features.idmethods

/** The next step Didit recommends for a wallet exchange ("wait", "complete", "decline"; anything else falls back to the document flow). */
internal enum class WalletNextAction {
    WAIT,
    COMPLETE,
    FALLBACK_TO_DOCUMENT,
    DECLINE,
    ;

    companion object {
        /**
         * Null and unrecognised strings map to FALLBACK_TO_DOCUMENT, so new server values never
         * throw.
         */
        fun from(value: String?): WalletNextAction =
            when (value) {
                "wait" -> WAIT
                "complete" -> COMPLETE
                "decline" -> DECLINE
                else -> FALLBACK_TO_DOCUMENT
            }
    }
}

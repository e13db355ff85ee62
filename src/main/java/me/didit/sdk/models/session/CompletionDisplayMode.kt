package me.didit.sdk.models.session

/**
 * How a verification step's completion is displayed.
 *
 *  - [DECISION] (default)
 *  - [SUBMITTED]
 */
enum class CompletionDisplayMode(val value: String) {
    /**
     * DECISION is also the fallback in from, so renaming or removing it changes how unknown values
     * parse.
     */
    DECISION("decision"),
    SUBMITTED("submitted");

    companion object {
        /**
         * Parse the raw string (case-insensitive). Unknown or missing values fall back to [DECISION].
         */
        fun from(value: String?): CompletionDisplayMode =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) } ?: DECISION
    }
}

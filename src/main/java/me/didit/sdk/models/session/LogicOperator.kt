package me.didit.sdk.models.session

/** Logic operator; unknown values fall back to AND. */
enum class LogicOperator(val value: String) {
    AND("and"),
    OR("or");

    companion object {
        /**
         * Matching is case-sensitive, so "OR" falls back to AND.
         */
        fun from(value: String): LogicOperator =
            entries.firstOrNull { it.value == value } ?: AND
    }
}

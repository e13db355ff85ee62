/*
 * Defines the comparison operators with their lowercase string codes and looks one up by its code.
 */
package me.didit.sdk.models.session

enum class ConditionOperator(val value: String) {
    EQUALS("equals"),
    NOT_EQUALS("not_equals"),
    CONTAINS("contains"),
    GREATER_THAN("greater_than"),
    GREATER_THAN_OR_EQUALS("greater_than_or_equals"),
    LESS_THAN("less_than"),
    LESS_THAN_OR_EQUALS("less_than_or_equals"),
    IN("in"),
    NOT_IN("not_in"),
    IS_EMPTY("is_empty"),
    IS_NOT_EMPTY("is_not_empty");

    companion object {
        /**
         * The match is exact and case-sensitive, so unknown or differently cased input such as
         * "EQUALS" returns null rather than throwing.
         */
        fun from(value: String): ConditionOperator? = entries.find { it.value == value }
    }
}

/*
 * Typed rule that tests one named field against an optional value.
 */
package me.didit.sdk.models.session

data class BranchingRule(
    val field: String,
    val operator: ConditionOperator,
    val value: RuleValue?,
) {
    companion object {
        fun from(raw: BranchingRuleRaw) = BranchingRule(
            field = raw.field,
            operator = ConditionOperator.from(raw.operatorValue) ?: ConditionOperator.EQUALS,
            value = RuleValue.from(raw.value),
        )
    }
}

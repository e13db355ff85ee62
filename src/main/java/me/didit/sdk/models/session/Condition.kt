/*
 * Typed rule group like Branch but without a goto target; from converts each raw rule and the
 * logic string.
 */
package me.didit.sdk.models.session

data class Condition(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
) {
    companion object {
        fun from(raw: ConditionRaw) = Condition(
            rules = raw.rules.map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic),
        )
    }
}

/*
 * Maps each raw rule through BranchingRule.from and parses the logic string with
 * LogicOperator.from.
 */
package me.didit.sdk.models.session

/** Cross-question required condition — see [RequiredIfRaw]. */
data class RequiredIf(
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
) {
    companion object {
        /**
         * Rules keep the order of the raw list.
         */
        fun from(raw: RequiredIfRaw): RequiredIf =
            RequiredIf(
                rules = raw.rules.map(BranchingRule::from),
                logic = LogicOperator.from(raw.logic),
            )
    }
}

/*
 * Typed form of a parsed branch: rules, how they combine, and the goto target.
 */
package me.didit.sdk.models.session

data class Branch(
    val id: String?,
    val rules: List<BranchingRule>,
    val logic: LogicOperator,
    val goto: String,
) {
    companion object {
        /**
         * Each raw rule is converted in order; id and goto carry over unchanged.
         */
        fun from(raw: BranchRaw) = Branch(
            id = raw.id,
            rules = raw.rules.map { BranchingRule.from(it) },
            logic = LogicOperator.from(raw.logic),
            goto = raw.goto,
        )
    }
}

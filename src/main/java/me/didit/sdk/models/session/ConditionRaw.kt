/*
 * Holds a parsed condition: its branching rules and the logic string joining them, which defaults
 * to "and".
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class ConditionRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic")
    val logic: String = "and"
)

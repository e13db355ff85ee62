package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Conditional-required logic for a field: the rules are combined using
 * [logic] ("and" by default).
 */
data class RequiredIfRaw(
    @SerializedName("rules") val rules: List<BranchingRuleRaw> = emptyList(),
    @SerializedName("logic") val logic: String = "and",
)

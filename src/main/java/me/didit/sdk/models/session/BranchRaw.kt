/*
 * Raw branch as Gson maps it from the JSON keys id, rules, logic and goto; Branch.from types it.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class BranchRaw(
    @SerializedName("id")
    val id: String? = null,

    @SerializedName("rules")
    val rules: List<BranchingRuleRaw> = emptyList(),

    @SerializedName("logic")
    val logic: String = "and",

    @SerializedName("goto")
    val goto: String
)

/*
 * Raw rule as Gson reads it; the value stays an untyped JsonElement until RuleValue.from converts
 * it.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class BranchingRuleRaw(
    @SerializedName("field")
    val field: String,

    @SerializedName("operator")
    val operatorValue: String,

    @SerializedName("value")
    val value: JsonElement? = null
)

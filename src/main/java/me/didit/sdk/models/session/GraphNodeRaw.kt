/*
 * Holds one graph node as Gson reads it from JSON, with each property bound to its snake_case key
 * by SerializedName.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Title, description and placeholder are kept as raw JsonElement values, so whether each is a
 * string, object or another JSON shape is not fixed here.
 */
data class GraphNodeRaw(
    @SerializedName("element_type") val elementType: String,
    @SerializedName("is_required") val isRequired: Boolean = false,
    @SerializedName("title") val title: JsonElement? = null,
    @SerializedName("description") val description: JsonElement? = null,
    @SerializedName("placeholder") val placeholder: JsonElement? = null,
    @SerializedName("choices") val choices: List<GraphNodeChoiceRaw>? = null,
    @SerializedName("max_files") val maxFiles: Int? = null,
    @SerializedName("required_if") val requiredIf: RequiredIfRaw? = null,
    @SerializedName("condition") val condition: ConditionRaw? = null,
    @SerializedName("validation") val validation: ValidationRaw? = null,
    @SerializedName("next") val next: String? = null,
    @SerializedName("branches") val branches: List<BranchRaw>? = null,
)

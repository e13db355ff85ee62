/*
 * Holds one questionnaire question as read from JSON through Gson's SerializedName keys;
 * QuestionnaireQuestion.from then maps it to the session model, using order 0, not required, an
 * empty title, one file, and SHORT_TEXT when elementType is unrecognised.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * When any nullable field here is null, from either substitutes those defaults or keeps null.
 */
data class QuestionnaireQuestionRaw(
    @SerializedName("uuid") val uuid: String,
    @SerializedName("value") val value: String? = null,  // node id of the matching graph node
    @SerializedName("order") val order: Int? = null,
    @SerializedName("element_type") val elementType: String,
    @SerializedName("is_required") val isRequired: Boolean? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("placeholder") val placeholder: String? = null,
    @SerializedName("choices") val choices: List<QuestionnaireChoiceRaw>? = null,
    @SerializedName("max_files") val maxFiles: Int? = null,
    @SerializedName("required_if") val requiredIf: RequiredIfRaw? = null,
    @SerializedName("condition") val condition: ConditionRaw? = null,
    @SerializedName("validation") val validation: ValidationRaw? = null
)

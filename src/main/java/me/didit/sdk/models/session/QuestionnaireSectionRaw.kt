package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Raw section object with its unparsed questions. */
data class QuestionnaireSectionRaw(
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("items") val items: List<QuestionnaireQuestionRaw> = emptyList(),
)

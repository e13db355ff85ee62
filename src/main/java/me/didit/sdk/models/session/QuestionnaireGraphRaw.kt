package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Wire shape of the questionnaire graph. */
data class QuestionnaireGraphRaw(
    @SerializedName("start_node") val startNode: String,
    @SerializedName("nodes") val nodes: Map<String, GraphNodeRaw> = emptyMap(),
)

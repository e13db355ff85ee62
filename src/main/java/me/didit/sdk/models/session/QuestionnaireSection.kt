/*
 * Converts a raw section into the flattened model and maps each raw question through
 * QuestionnaireQuestion.from in its original order.
 */
package me.didit.sdk.models.session

import java.util.UUID

/** Flattened section containing an ordered list of questions. */
data class QuestionnaireSection(
    val id: String,
    val title: String?,
    val description: String?,
    val items: List<QuestionnaireQuestion>,
) {
    companion object {
        /**
         * A new random UUID is made on every call, so converting the same raw section twice gives
         * unequal results.
         */
        fun from(raw: QuestionnaireSectionRaw): QuestionnaireSection =
            QuestionnaireSection(
                id = UUID.randomUUID().toString(),
                title = raw.title,
                description = raw.description,
                items = raw.items.map(QuestionnaireQuestion::from),
            )
    }
}

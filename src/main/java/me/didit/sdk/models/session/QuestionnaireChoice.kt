/*
 * Builds the choice model from its raw form.
 */
package me.didit.sdk.models.session

data class QuestionnaireChoice(
    val id: String,
    val label: String,
    val value: String,
    val requiresTextInput: Boolean
) {
    companion object {
        /**
         * A missing requiresTextInput flag becomes false, so the choice then asks for no extra
         * text.
         */
        fun from(raw: QuestionnaireChoiceRaw): QuestionnaireChoice {
            // The raw choice's value doubles as its id
            return QuestionnaireChoice(
                id = raw.value,
                label = raw.label,
                value = raw.value,
                requiresTextInput = raw.requiresTextInput ?: false
            )
        }
    }
}

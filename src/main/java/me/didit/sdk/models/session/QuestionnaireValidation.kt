/*
 * Builds a validation rule from its raw form, copying the pattern and bounds unchanged and
 * resolving only the error message into one language.
 */
package me.didit.sdk.models.session

/** Flattened validation rule — already language-resolved at parse time. */
data class QuestionnaireValidation(
    val pattern: String?,
    val minLength: Int?,
    val maxLength: Int?,
    val min: Double?,
    val max: Double?,
    val errorMessage: String?,
) {
    companion object {
        /**
         * The language is "en" when the caller passes none; every field except errorMessage keeps
         * its raw value, nulls included.
         */
        fun from(raw: ValidationRaw, language: String = "en"): QuestionnaireValidation =
            QuestionnaireValidation(
                pattern = raw.pattern,
                minLength = raw.minLength,
                maxLength = raw.maxLength,
                min = raw.min,
                max = raw.max,
                errorMessage = LocalizedStringResolver.resolve(raw.errorMessage, language),
            )
    }
}

/*
 * Models the ways a questionnaire answer can fail validation, with each case carrying the name or
 * text its message needs. getMessage looks up an Android string resource for each case, while
 * InvalidFormat returns its own message unchanged. The when over the sealed cases must cover every
 * case, so adding a case needs a new branch there.
 */
package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.R

/**
 * Validation errors for questionnaire.
 */
sealed class QuestionnaireValidationError {
    /**
     * fieldName fills the format argument of the required-field string.
     */
    data class Required(val fieldName: String) : QuestionnaireValidationError()
    data object InvalidEmail : QuestionnaireValidationError()
    data object InvalidPhoneNumber : QuestionnaireValidationError()
    /**
     * message bypasses resource lookup, so callers supply text ready to display.
     */
    data class InvalidFormat(
        val fieldName: String,
        val message: String
    ) : QuestionnaireValidationError()
    data class MissingAdditionalText(val fieldName: String) : QuestionnaireValidationError()
    /**
     * missingField fills the format argument of the invalid-address string.
     */
    data class InvalidAddress(val missingField: String) : QuestionnaireValidationError()

    /**
     * Gets localized message for this validation error.
     *
     * @param context Android context for string resources
     * @return Localized error message
     */
    fun getMessage(context: Context): String = when (this) {
        is Required -> context.getString(R.string.questionnaire_validation_required, fieldName)
        is InvalidEmail -> context.getString(R.string.questionnaire_validation_invalid_email)
        is InvalidPhoneNumber -> context.getString(R.string.questionnaire_validation_invalid_phone)
        is InvalidAddress -> context.getString(R.string.questionnaire_validation_invalid_address, missingField)
        is MissingAdditionalText -> context.getString(R.string.questionnaire_validation_missing_details, fieldName)
        is InvalidFormat -> message
    }
}

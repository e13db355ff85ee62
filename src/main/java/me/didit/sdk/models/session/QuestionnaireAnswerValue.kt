/*
 * Holds one questionnaire answer as a variant per kind of input and offers views of it. isEmpty,
 * stringValue, arrayValue and additionalText each derive their result with a when over the
 * variant, with an else branch where only some variants apply. toSubmissionValue turns the answer
 * into a map with a "value" key, nested maps for phone and address, and null for Files and Empty.
 */
package me.didit.sdk.models.session

import me.didit.sdk.core.utils.CountryUtils

sealed class QuestionnaireAnswerValue {
    data class Text(val value: String) : QuestionnaireAnswerValue()
    data class Number(val value: Double) : QuestionnaireAnswerValue()
    data class BooleanValue(val value: Boolean) : QuestionnaireAnswerValue()
    data class Phone(val value: PhoneNumberData) : QuestionnaireAnswerValue()
    data class Address(val value: AddressData) : QuestionnaireAnswerValue()
    data class SingleChoice(val value: String, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class MultipleChoice(val values: List<String>, val extraText: String? = null) : QuestionnaireAnswerValue()
    data class Files(val value: List<QuestionnaireFileInfo>) : QuestionnaireAnswerValue()
    data object Empty : QuestionnaireAnswerValue()

    /**
     * Text that is only whitespace counts as empty, e.g. "  ". Number and BooleanValue are never
     * empty, so 0.0 or false count as answered.
     */
    val isEmpty: Boolean
        get() = when (this) {
            is Text -> value.trim().isEmpty()
            is Number -> false
            is BooleanValue -> false
            is Phone -> value.isEmpty
            is Address -> value.isEmpty
            is SingleChoice -> value.isEmpty()
            is MultipleChoice -> values.isEmpty()
            is Files -> value.isEmpty()
            is Empty -> true
        }

    /**
     * Number goes through Double.toString, so 3 becomes "3.0". MultipleChoice is joined with bare
     * commas, e.g. ["a","b"] gives "a,b". Phone, Address, Files and Empty give null.
     */
    val stringValue: String?
        get() = when (this) {
            is Text -> value
            is Number -> value.toString()
            is BooleanValue -> value.toString()
            is SingleChoice -> value
            is MultipleChoice -> values.joinToString(",")
            else -> null
        }

    /**
     * Single values are wrapped in a one-item list; every other variant gives an empty list.
     */
    val arrayValue: List<String>
        get() = when (this) {
            is MultipleChoice -> values
            is SingleChoice -> listOf(value)
            is Text -> listOf(value)
            else -> emptyList()
        }

    val additionalText: String?
        get() = when (this) {
            is SingleChoice -> extraText
            is MultipleChoice -> extraText
            else -> null
        }

    /**
     * The question argument does not affect the result. Null comes back for Files and Empty, which
     * have no map form here.
     */
    fun toSubmissionValue(question: QuestionnaireQuestion): Map<String, Any?>? {
        return when (this) {
            is Text -> mapOf("value" to value)
            is Number -> mapOf("value" to value)
            is BooleanValue -> mapOf("value" to value)
            is Phone -> mapOf(
                "value" to mapOf(
                    "countryCode" to value.countryCode,
                    "callingCode" to value.callingCode,
                    "number" to value.number
                )
            )
            is Address -> mapOf(
                "value" to mapOf(
                    "street" to value.street,
                    "streetExtraInfo" to value.streetExtraInfo,
                    "city" to value.city,
                    "state" to value.state,
                    "postalCode" to value.postalCode,
                    // Submitted as alpha-3 when a mapping exists, otherwise as given
                    "country" to (CountryUtils.alpha2ToAlpha3(value.country) ?: value.country)
                )
            )
            is SingleChoice -> {
                // The map is mutable so that "text" can be added only when extraText is non-null;
                // an empty extraText string is still sent.
                val dict = mutableMapOf<String, Any?>("value" to value)
                extraText?.let { dict["text"] = it }
                dict
            }
            is MultipleChoice -> {
                // Unlike stringValue, the choices go out as a list, not a joined string.
                val dict = mutableMapOf<String, Any?>("value" to values)
                extraText?.let { dict["text"] = it }
                dict
            }
            is Files -> null
            is Empty -> null
        }
    }
}

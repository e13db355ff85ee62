/*
 * Validates questionnaire answers, from a single field up to a whole questionnaire.
 * validateQuestionnaire computes the visible node ids once from the graph and passes them down
 * through validateSection and validateSectionFields. Those skip display-only and hidden items and
 * call validateQuestion on each remaining question. validateQuestion applies the required check,
 * then type-specific checks, then validateFormat's length, pattern and numeric-range rules, and
 * reports only the first failure for a question. Some messages come from Android string resources,
 * so a Context is needed.
 */
package me.didit.sdk.features.questionnaire.utils

import android.content.Context

import me.didit.sdk.R
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection

/**
 * Field-level validation rules for questionnaire answers.
 */
object QuestionnaireValidator {

    /**
     * Trimming first means surrounding whitespace never causes a failure; Regex.matches must match
     * the whole trimmed string, not just a substring.
     */
    fun isValidEmail(email: String): Boolean {
        val trimmed = email.trim()
        if (trimmed.isEmpty()) return false
        return EMAIL_PATTERN.matches(trimmed)
    }

    fun isValidPhone(phone: PhoneNumberData): Boolean {
        // Non-digits are stripped only to count digits. For example, "+1 (23)" leaves "123", whose
        // length of 3 is rejected before PhoneValidator runs. The validator itself receives the
        // unstripped number.
        val stripped = phone.number.replace("[^0-9]".toRegex(), "")
        if (stripped.isEmpty() || stripped.length < 4) return false
        return PhoneValidator.validate(phone.number, phone.callingCode)
    }

    /**
     * Checks street, city, state, postal code and country in that order. It returns the label
     * string of the first field that is blank after trimming, or null when all five have content.
     * The caller wraps that label in InvalidAddress.
     */
    fun validateAddress(address: AddressData, context: Context): String? {
        if (address.street.trim().isEmpty()) return context.getString(R.string.questionnaire_address_street)
        if (address.city.trim().isEmpty()) return context.getString(R.string.questionnaire_address_city)
        if (address.state.trim().isEmpty()) return context.getString(R.string.questionnaire_address_state)
        if (address.postalCode.trim().isEmpty()) return context.getString(R.string.questionnaire_address_postal_code)
        if (address.country.trim().isEmpty()) return context.getString(R.string.questionnaire_address_country)
        return null
    }

    /**
     * Full-match the [pattern] against [value]. Returns `false` when the input
     * string is implausibly long, and `true` when the pattern is invalid and
     * throws — an unusable pattern skips validation rather than failing it.
     */
    fun matchesFullPattern(pattern: String, value: String): Boolean {
        // Values longer than 4096 characters are rejected before any regex is compiled or run.
        if (value.length > 4096) return false
        return try {
            Regex(pattern).matches(value)
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Number answers are used as they are. Text answers count only when the trimmed text parses as
     * a double: " 42 " gives 42.0, while "42kg" gives null. Every other answer type gives null, so
     * range rules are skipped for it.
     */
    fun numericValue(answer: QuestionnaireAnswerValue): Double? {
        return when (answer) {
            is QuestionnaireAnswerValue.Number -> answer.value
            is QuestionnaireAnswerValue.Text -> answer.value.trim().toDoubleOrNull()
            else -> null
        }
    }

    /** Returns a [QuestionnaireValidationError.InvalidFormat] when the answer fails configured rules. */
    fun validateFormat(
        question: QuestionnaireQuestion,
        answer: QuestionnaireAnswerValue,
        context: Context,
    ): QuestionnaireValidationError? {
        // A question with no validation rules always passes. When rules exist, every failure below
        // shares one message, either the configured errorMessage or the default resource string.
        val rules = question.validation ?: return null
        val msg = rules.errorMessage ?: context.getString(R.string.questionnaire_validation_invalid_format)

        // Length and pattern rules apply only to Text answers and measure the untrimmed value. A
        // leading space therefore counts toward minLength and must also satisfy the pattern.
        if (answer is QuestionnaireAnswerValue.Text) {
            val value = answer.value
            val minLength = rules.minLength
            if (minLength != null && value.length < minLength) {
                return QuestionnaireValidationError.InvalidFormat(question.title, msg)
            }
            val maxLength = rules.maxLength
            if (maxLength != null && value.length > maxLength) {
                return QuestionnaireValidationError.InvalidFormat(question.title, msg)
            }
            val pattern = rules.pattern
            if (!pattern.isNullOrEmpty() && !matchesFullPattern(pattern, value)) {
                return QuestionnaireValidationError.InvalidFormat(question.title, msg)
            }
        }

        // Bounds are inclusive: with min 18, an answer of 18 passes and 17.5 fails. Any answer
        // numericValue cannot convert, such as non-numeric text, skips the range check entirely.
        if (rules.min != null || rules.max != null) {
            numericValue(answer)?.let { number ->
                val min = rules.min
                if (min != null && number < min) {
                    return QuestionnaireValidationError.InvalidFormat(question.title, msg)
                }
                val max = rules.max
                if (max != null && number > max) {
                    return QuestionnaireValidationError.InvalidFormat(question.title, msg)
                }
            }
        }

        return null
    }

    /**
     * Validates a single question's answer: required check, type-specific
     * checks, then the configured format rules.
     */
    fun validateQuestion(
        question: QuestionnaireQuestion,
        answer: QuestionnaireAnswerValue?,
        allAnswers: Map<String, QuestionnaireAnswerValue>,
        context: Context,
    ): QuestionnaireValidationError? {
        // Display-only question types never produce an error.
        if (question.type.isDisplayOnly) return null

        // Whether a question is required can depend on other answers through requiredIf, which is
        // why the full answer map is passed in.
        val required = ConditionEvaluator.isFieldRequired(question.isRequired, question.requiredIf, allAnswers)

        if (required && (answer == null || answer.isEmpty)) {
            return QuestionnaireValidationError.Required(question.title)
        }
        // An optional question left empty skips every later check, including the format rules.
        if (answer == null || answer.isEmpty) return null

        when (question.type) {
            QuestionType.EMAIL -> {
                // A non-Text answer to an email question becomes an empty string here and so
                // passes the email check.
                val text = (answer as? QuestionnaireAnswerValue.Text)?.value?.trim().orEmpty()
                if (text.isNotEmpty() && !isValidEmail(text)) {
                    return QuestionnaireValidationError.InvalidEmail
                }
            }
            QuestionType.PHONE -> {
                val phone = answer as? QuestionnaireAnswerValue.Phone
                if (phone != null && !phone.value.isEmpty && !isValidPhone(phone.value)) {
                    return QuestionnaireValidationError.InvalidPhoneNumber
                }
            }
            QuestionType.ADDRESS -> {
                val addr = answer as? QuestionnaireAnswerValue.Address
                // Completeness of an address is enforced only when the question is required. An
                // optional, partly filled address passes this step.
                if (addr != null && required) {
                    validateAddress(addr.value, context)?.let {
                        return QuestionnaireValidationError.InvalidAddress(it)
                    }
                }
            }
            QuestionType.SINGLE_CHOICE, QuestionType.DROPDOWN -> {
                val sc = answer as? QuestionnaireAnswerValue.SingleChoice
                if (sc != null) {
                    // Only the choice whose value equals the selected value is inspected. If no
                    // choice matches, no error is raised.
                    question.choices?.firstOrNull { it.value == sc.value }?.let { choice ->
                        if (choice.requiresTextInput) {
                            val additional = sc.additionalText?.trim()
                            if (additional.isNullOrEmpty()) {
                                return QuestionnaireValidationError.MissingAdditionalText(question.title)
                            }
                        }
                    }
                }
            }
            QuestionType.MULTIPLE_CHOICE -> {
                val mc = answer as? QuestionnaireAnswerValue.MultipleChoice
                if (mc != null) {
                    // A single shared additionalText covers every selection. The error fires when
                    // any selected choice requires text input and that text is blank after
                    // trimming.
                    question.choices?.firstOrNull { mc.values.contains(it.value) && it.requiresTextInput }?.let {
                        val additional = mc.additionalText?.trim()
                        if (additional.isNullOrEmpty()) {
                            return QuestionnaireValidationError.MissingAdditionalText(question.title)
                        }
                    }
                }
            }
            QuestionType.CONSENT -> {
                // A required consent must be a BooleanValue holding true. A false value, or any
                // other answer type, returns Required.
                if (required) {
                    val bool = answer as? QuestionnaireAnswerValue.BooleanValue
                    if (bool == null || !bool.value) {
                        return QuestionnaireValidationError.Required(question.title)
                    }
                }
            }
            else -> Unit
        }

        // Format rules run only after all the type-specific checks have passed.
        return validateFormat(question, answer, context)
    }

    /**
     * Validate every visible field inside a section, paired with the
     * question's uuid.
     */
    fun validateSectionFields(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph? = null,
        visibleNodeIds: Set<String>? = null,
        context: Context,
    ): List<Pair<String, QuestionnaireValidationError>> {
        val errors = mutableListOf<Pair<String, QuestionnaireValidationError>>()
        // Errors are kept in section item order, at most one per question, and each is keyed by
        // the question uuid so the caller can attach it to its field.
        for (item in section.items) {
            if (item.type.isDisplayOnly) continue
            // Visibility is decided from the graph, the answers and the precomputed
            // visibleNodeIds. Hidden questions are never validated, even when they are required.
            if (!ConditionEvaluator.isQuestionVisible(item, graph, answers, visibleNodeIds)) continue
            validateQuestion(item, answers[item.uuid], answers, context)?.let {
                errors += item.uuid to it
            }
        }
        return errors
    }

    fun validateSection(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph? = null,
        visibleNodeIds: Set<String>? = null,
        context: Context,
    ): List<QuestionnaireValidationError> {
        // Drops the uuids but keeps the per-field order.
        return validateSectionFields(section, answers, graph, visibleNodeIds, context).map { it.second }
    }

    fun validateQuestionnaire(
        questionnaire: Questionnaire,
        answers: Map<String, QuestionnaireAnswerValue>,
        context: Context,
    ): List<QuestionnaireValidationError> {
        val errors = mutableListOf<QuestionnaireValidationError>()
        // Computed once for the whole questionnaire and shared by every section; it stays null
        // when there is no graph.
        val visibleNodeIds = questionnaire.graph?.let { ConditionEvaluator.getVisibleNodeIds(it, answers) }
        for (section in questionnaire.sections) {
            errors += validateSection(section, answers, questionnaire.graph, visibleNodeIds, context)
        }
        return errors
    }

    /**
     * The part after the @ must end in a dot followed by 2 to 64 letters.
     */
    private val EMAIL_PATTERN =
        Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
}

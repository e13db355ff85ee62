/*
 * Validates lookup form input on the client so the UI can show inline errors. validateLookupForm
 * keeps only the fields from formFields and runs validateField on each. validateField handles
 * empty, required and option checks, then hands off to validateFormat. validateFormat normalizes
 * the value and applies the digit, length, Luhn and regex rules in that order, returning only the
 * first failure. Fields that pass are left out of the resulting map.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.LookupFieldFormat
import me.didit.sdk.models.session.LookupRequestField

/**
 * Client-side validation of lookup form fields for inline feedback.
 */
public object IdLookupValidators {

    /**
     * Stripped by normalizeFieldValue before any format check, so "12.345-6" is validated as
     * "123456".
     */
    private val SEPARATORS = charArrayOf(' ', '\t', '\n', '.', '-')
    /**
     * Also matches the empty string, so an empty normalized value passes here and is left to the
     * length rules.
     */
    private val DIGITS_ONLY_REGEX = Regex("^\\d*$")
    private const val LUHN_CHECKSUM = "luhn"
    private const val MAX_REGEX_LENGTH = 200

    /** Fields owned by a different step (e.g. selfie) — excluded from form rendering. */
    private val NON_INPUT_FIELD_KEYS: Set<String> = setOf("selfie")

    public fun normalizeFieldValue(value: String): String =
        value.filterNot { it in SEPARATORS }

    /**
     * Walking from the rightmost digit, every second digit is doubled (minus 9 if above 9) and the
     * total must end in 0; for example, "79927398713" sums to 70 and passes.
     */
    private fun luhnIsValid(digits: String): Boolean {
        if (digits.isEmpty()) return false
        var total = 0
        var double = false
        for (i in digits.length - 1 downTo 0) {
            var d = Character.digit(digits[i], 10)
            // A character that is not a digit fails the checksum rather than being skipped.
            if (d < 0) return false
            if (double) {
                d *= 2
                if (d > 9) d -= 9
            }
            total += d
            double = !double
        }
        return total % 10 == 0
    }

    private fun matchesRegex(pattern: String, value: String): Boolean {
        if (pattern.length > MAX_REGEX_LENGTH) return true // too long to evaluate; allow
        return try {
            // The pattern is wrapped in anchors and a non-capturing group, so an alternation like
            // "a|b" must match the whole value.
            Regex("^(?:$pattern)$").matches(value)
        } catch (_: Exception) {
            true // invalid regex; allow
        }
    }

    public fun validateFormat(value: String, format: LookupFieldFormat?): FieldValidationError? {
        if (format == null) return null
        // Lengths, digit checks and the checksum all see this normalized, optionally uppercased
        // text, not the raw input.
        val v = normalizeFieldValue(value).let { if (format.uppercase) it.uppercase() else it }

        if (format.digitsOnly && !DIGITS_ONLY_REGEX.matches(v)) {
            return FieldValidationError(FieldValidationErrorKey.DIGITS_ONLY)
        }

        val n = v.length
        val lo = format.minLen
        val hi = format.maxLen
        // When min equals max, a single exact-length error is reported with the expected and
        // actual lengths; for example, min=max=8 with 6 characters gives EXACT_LENGTH(8, 6), or
        // EXACT_LENGTH_DIGITS when digitsOnly is set.
        if (lo != null && hi != null && lo == hi) {
            if (n != lo) {
                return FieldValidationError(
                    if (format.digitsOnly) FieldValidationErrorKey.EXACT_LENGTH_DIGITS
                    else FieldValidationErrorKey.EXACT_LENGTH,
                    lo,
                    n,
                )
            }
        } else {
            if (lo != null && n < lo) {
                return FieldValidationError(FieldValidationErrorKey.MIN_LENGTH, lo, n)
            }
            if (hi != null && n > hi) {
                return FieldValidationError(FieldValidationErrorKey.MAX_LENGTH, hi, n)
            }
        }

        if (format.checksum == LUHN_CHECKSUM && !luhnIsValid(v)) {
            return FieldValidationError(FieldValidationErrorKey.CHECKSUM)
        }

        val regex = format.regex
        if (regex != null && !matchesRegex(regex, v)) {
            return FieldValidationError(FieldValidationErrorKey.INVALID_FORMAT)
        }

        return null
    }

    public fun validateField(
        field: LookupRequestField,
        rawValue: String?,
    ): FieldValidationError? {
        // Options are compared against the trimmed text before normalization, while format rules
        // later use the normalized text.
        val value = (rawValue ?: "").trim()
        if (value.isEmpty()) {
            return if (field.required) FieldValidationError(FieldValidationErrorKey.REQUIRED) else null
        }
        if (field.options.isNotEmpty() && value !in field.options) {
            return FieldValidationError(FieldValidationErrorKey.INVALID_OPTION)
        }
        return validateFormat(value, field.format)
    }

    /** Fields that should be rendered as inputs (excludes non-input fields). */
    public fun formFields(fields: List<LookupRequestField>?): List<LookupRequestField> =
        (fields ?: emptyList()).filter { it.key !in NON_INPUT_FIELD_KEYS }

    /** Validate the whole form; returns only fields that have errors. */
    public fun validateLookupForm(
        fields: List<LookupRequestField>?,
        values: Map<String, String>,
    ): Map<String, FieldValidationError> {
        // A LinkedHashMap keeps the errors in the same order as the form fields.
        val errors = LinkedHashMap<String, FieldValidationError>()
        for (field in formFields(fields)) {
            validateField(field, values[field.key])?.let { errors[field.key] = it }
        }
        return errors
    }
}

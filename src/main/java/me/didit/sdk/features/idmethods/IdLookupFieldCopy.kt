package me.didit.sdk.features.idmethods

import android.content.Context
import me.didit.sdk.R
import me.didit.sdk.models.session.LookupFieldFormat
import me.didit.sdk.models.session.LookupRequestField

/**
 * Resolves user-facing label / hint / error copy for a [LookupRequestField]
 * and [FieldValidationError]. Recognised `key` values map to string
 * resources; fields with unknown keys fall back to the API-supplied label.
 */
object IdLookupFieldCopy {

    /**
     * Matches the date_of_birth key in LABELS.
     */
    const val DATE_OF_BIRTH_KEY = "date_of_birth"

    /**
     * Provider-reported keys → translated label string resource.
     */
    private val LABELS: Map<String, Int> = mapOf(
        "national_id" to R.string.id_methods_field_national_id,
        "identifier" to R.string.id_methods_field_identifier,
        "identifier_type" to R.string.id_methods_field_identifier_type,
        "tax_number" to R.string.id_methods_field_tax_number,
        "driving_licence_number" to R.string.id_methods_field_driving_licence_number,
        "ssn_last4" to R.string.id_methods_field_ssn_last4,
        "first_name" to R.string.id_methods_field_first_name,
        "last_name" to R.string.id_methods_field_last_name,
        "full_name" to R.string.id_methods_field_full_name,
        "date_of_birth" to R.string.id_methods_field_date_of_birth
    )

    /**
     * Resolves the user-facing label for a [LookupRequestField].
     *
     * Priority: translated copy for known keys → API-supplied label.
     */
    fun label(context: Context, field: LookupRequestField): String {
        // Translated copy wins for recognised keys.
        LABELS[field.key]?.let { return context.getString(it) }

        // Otherwise trust the API-supplied label.
        return field.label
    }

    /**
     * Resolves the user-facing helper hint below the input. An API-supplied
     * hint is returned as-is.
     */
    fun hint(context: Context, field: LookupRequestField): String? {
        // An API-supplied hint overrides every format-derived hint below.
        field.hint?.let { return it }
        // No hint and no format means no helper text.
        val fmt: LookupFieldFormat = field.format ?: return null

        // Priority 1: min_length + max_length (length constraints)
        fmt.minLen?.let { minLength ->
            fmt.maxLen?.let { maxLength ->
                return if (minLength == maxLength) {
                    // Equal bounds give an exact-length hint, e.g. min 8 and max 8 show a length
                    // of 8.
                    val res = if (fmt.digitsOnly) {
                        R.string.id_methods_hint_exact_length_digits
                    } else {
                        R.string.id_methods_hint_exact_length
                    }
                    // Only minLength is passed, since it equals maxLength.
                    context.getString(res, minLength)
                } else {
                    // Differing bounds, e.g. min 6 and max 10, fill both placeholders in that
                    // order.
                    val res = if (fmt.digitsOnly) {
                        R.string.id_methods_hint_range_digits
                    } else {
                        R.string.id_methods_hint_range
                    }
                    context.getString(res, minLength, maxLength)
                }
            }
            // Reached only when maxLen is null; with both bounds set, the inner return exits
            // first.
            return context.getString(R.string.id_methods_hint_min_length, minLength)
        }
        // Only maxLen is set here; digitsOnly is not reflected in this hint or the min-only one.
        fmt.maxLen?.let { maxLength ->
            return context.getString(R.string.id_methods_hint_max_length, maxLength)
        }

        // Priority 2: regex-only format - just show the backend's readable copy
        if (fmt.regex != null) {
            // A regex without length bounds reuses the field's error copy as the hint.
            return field.error
        }

        // Priority 3: no format hint
        return null
    }

    /** Resolves a [FieldValidationError] into user-facing copy. */
    fun errorMessage(context: Context, error: FieldValidationError): String = when (error.key) {
        // Exhaustive over the enum, so a new key fails to compile until it is mapped here.
        FieldValidationErrorKey.REQUIRED -> context.getString(R.string.id_methods_error_required)
        FieldValidationErrorKey.DIGITS_ONLY -> context.getString(R.string.id_methods_error_digits_only)
        // A missing count or actual is formatted as 0 rather than failing.
        FieldValidationErrorKey.EXACT_LENGTH -> context.getString(
            R.string.id_methods_error_exact_length,
            error.count ?: 0,
            error.actual ?: 0
        )
        FieldValidationErrorKey.EXACT_LENGTH_DIGITS -> context.getString(
            R.string.id_methods_error_exact_length_digits,
            error.count ?: 0,
            error.actual ?: 0
        )
        FieldValidationErrorKey.MIN_LENGTH -> context.getString(
            R.string.id_methods_error_min_length,
            error.count ?: 0,
            error.actual ?: 0
        )
        FieldValidationErrorKey.MAX_LENGTH -> context.getString(
            R.string.id_methods_error_max_length,
            error.count ?: 0,
            error.actual ?: 0
        )
        FieldValidationErrorKey.CHECKSUM -> context.getString(R.string.id_methods_error_checksum)
        FieldValidationErrorKey.INVALID_FORMAT -> context.getString(R.string.id_methods_error_invalid_format)
        FieldValidationErrorKey.INVALID_OPTION -> context.getString(R.string.id_methods_error_invalid_option)
    }

}

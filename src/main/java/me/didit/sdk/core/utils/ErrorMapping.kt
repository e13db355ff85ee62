/*
 * Turns error keys or messages from the verification API into localized, user-facing text by
 * looking them up in a fixed table of string resource IDs. getErrorMessage tries an exact key
 * match first, then a case-insensitive substring match in map order, and then a fallback that
 * depends on whether the input looks like an upper-case code. getErrorDescription uses only exact
 * matches, so a title can be found for input that has no description. All state is the read-only
 * table and a regex, and both are built once.
 */
package me.didit.sdk.core.utils

import android.content.Context
import me.didit.sdk.R

/**
 * Stateless singleton, so callers pass a Context on each call to resolve strings in the current
 * locale.
 */
object ErrorMapping {

    /**
     * Pairs a title resource with a description resource. Many entries reuse the same ID for both,
     * so the description repeats the title text.
     */
    private data class ErrorConfig(val titleResId: Int, val descriptionResId: Int)

    /**
     * Keys are mostly upper-case codes, but some are free-text sentences. Those can only be
     * matched exactly or by the substring fallback. mapOf keeps insertion order, and that order
     * decides which entry wins when several keys match a fuzzy lookup.
     */
    private val mapping: Map<String, ErrorConfig> = mapOf(
        "COULD_NOT_DETECT_DOCUMENT_TYPE" to ErrorConfig(R.string.error_document_type_not_detected, R.string.error_document_type_not_detected),
        "COULD_NOT_RECOGNIZE_DOCUMENT" to ErrorConfig(R.string.error_data_extraction_failed, R.string.error_data_extraction_failed),
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(R.string.error_document_not_allowed, R.string.error_document_not_allowed),
        "DOCUMENT_EXPIRED" to ErrorConfig(R.string.error_document_expired, R.string.error_document_expired),
        "INVALID_DOCUMENT_TYPE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "Invalid document" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "BARCODE_NOT_DETECTED" to ErrorConfig(R.string.error_barcode_not_detected, R.string.error_barcode_not_detected),
        "QR_NOT_DETECTED" to ErrorConfig(R.string.error_qr_not_detected, R.string.error_qr_not_detected),
        "MRZ_NOT_DETECTED" to ErrorConfig(R.string.error_mrz_not_detected, R.string.error_mrz_not_detected),
        "MRZ_VALIDATION_FAILED" to ErrorConfig(R.string.error_could_not_read_data, R.string.error_could_not_read_data),
        "DOCUMENT_NUMBER_NOT_DETECTED" to ErrorConfig(R.string.error_document_number_not_detected, R.string.error_document_number_not_detected),
        "INVALID_DATE" to ErrorConfig(R.string.error_invalid_date, R.string.error_invalid_date),
        "UNABLE_TO_EXTRACT_ISSUE_DATE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "FUTURE_ISSUE_DATE" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "PORTRAIT_IMAGE_NOT_DETECTED" to ErrorConfig(R.string.error_portrait_not_detected, R.string.error_portrait_not_detected),
        "POA_DOCUMENT_EXPIRED" to ErrorConfig(R.string.error_poa_document_expired, R.string.error_poa_document_expired_desc),
        "POA_DOCUMENT_NOT_SUPPORTED" to ErrorConfig(R.string.error_poa_document_not_supported, R.string.error_poa_document_not_supported_desc),
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION" to ErrorConfig(R.string.error_poa_document_not_supported, R.string.error_poa_document_not_supported_desc),
        "POA_COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_poa_country_mismatch, R.string.error_poa_country_mismatch_desc),
        "MISSING_ADDRESS_INFORMATION" to ErrorConfig(R.string.error_poa_missing_address, R.string.error_poa_missing_address_desc),
        "POA_NAME_NOT_DETECTED" to ErrorConfig(R.string.error_invalid_document, R.string.error_invalid_document),
        "UNSUPPORTED_DOCUMENT_LANGUAGE" to ErrorConfig(R.string.error_poa_unsupported_language, R.string.error_poa_unsupported_language_desc),
        "IMAGE_TOO_BLURRY" to ErrorConfig(R.string.error_image_too_blurry, R.string.error_image_too_blurry_desc),
        "IMAGE_TOO_DARK" to ErrorConfig(R.string.error_image_too_dark, R.string.error_image_too_dark_desc),
        "IMAGE_TOO_BRIGHT" to ErrorConfig(R.string.error_image_too_bright, R.string.error_image_too_bright_desc),
        "IMAGE_RESOLUTION_TOO_LOW" to ErrorConfig(R.string.error_image_resolution_too_low, R.string.error_image_resolution_too_low_desc),
        "DOCUMENT_NOT_FULLY_VISIBLE" to ErrorConfig(R.string.error_document_not_fully_visible, R.string.error_document_not_fully_visible_desc),
        "IMAGE_QUALITY_TOO_LOW" to ErrorConfig(R.string.error_image_quality_too_low, R.string.error_image_quality_too_low_desc),
        "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED" to ErrorConfig(R.string.error_wrong_side_scanned, R.string.error_wrong_side_scanned),
        "MINIMUM_AGE_NOT_MET" to ErrorConfig(R.string.error_minimum_age_not_met, R.string.error_minimum_age_not_met_desc),
        "MAXIMUM_AGE_EXCEEDED" to ErrorConfig(R.string.error_maximum_age_exceeded, R.string.error_maximum_age_exceeded_desc),
        "EXPIRATION_DATE_NOT_DETECTED" to ErrorConfig(R.string.error_expiration_date_not_detected, R.string.error_expiration_date_not_detected_desc),
        "BARCODE_VALIDATION_FAILED" to ErrorConfig(R.string.error_barcode_validation_failed, R.string.error_barcode_validation_failed_desc),
        "QR_VALIDATION_FAILED" to ErrorConfig(R.string.error_qr_validation_failed, R.string.error_qr_validation_failed_desc),
        "NAME_NOT_DETECTED" to ErrorConfig(R.string.error_name_not_detected, R.string.error_name_not_detected_desc),
        "DATE_OF_BIRTH_NOT_DETECTED" to ErrorConfig(R.string.error_date_of_birth_not_detected, R.string.error_date_of_birth_not_detected_desc),
        "DOCUMENT_SIDES_MISMATCH" to ErrorConfig(R.string.error_document_sides_mismatch, R.string.error_document_sides_mismatch_desc),
        "FULL_NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_full_name_mismatch, R.string.error_full_name_mismatch_desc),
        "GENDER_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_gender_mismatch, R.string.error_gender_mismatch_desc),
        "DOB_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_dob_mismatch, R.string.error_dob_mismatch_desc),
        "COUNTRY_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_country_mismatch, R.string.error_country_mismatch_desc),
        "NATIONALITY_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_nationality_mismatch, R.string.error_nationality_mismatch_desc),
        "IDENTIFICATION_NUMBER_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_id_number_mismatch, R.string.error_id_number_mismatch_desc),
        "LOW_LIVENESS_SCORE" to ErrorConfig(R.string.error_low_liveness_score, R.string.error_low_liveness_score_desc),
        "NO_FACE_DETECTED" to ErrorConfig(R.string.error_no_face_detected, R.string.error_no_face_detected_desc),
        "LOW_FACE_MATCH_SIMILARITY" to ErrorConfig(R.string.error_low_face_match, R.string.error_low_face_match_desc),
        "LOW_FACE_QUALITY" to ErrorConfig(R.string.error_low_face_quality, R.string.error_low_face_quality_desc),
        "HIGH_FACE_OCCLUSION" to ErrorConfig(R.string.error_high_face_occlusion, R.string.error_high_face_occlusion_desc),
        "SCREEN_CAPTURE_DETECTED" to ErrorConfig(R.string.error_screen_capture_detected, R.string.error_screen_capture_detected_desc),
        "PRINTED_COPY_DETECTED" to ErrorConfig(R.string.error_printed_copy_detected, R.string.error_printed_copy_detected_desc),
        "PORTRAIT_MANIPULATION_DETECTED" to ErrorConfig(R.string.error_portrait_manipulation, R.string.error_portrait_manipulation_desc),
        "NAME_MISMATCH_WITH_PROVIDED" to ErrorConfig(R.string.error_name_mismatch, R.string.error_name_mismatch_desc),
        "POOR_DOCUMENT_QUALITY" to ErrorConfig(R.string.error_poor_document_quality, R.string.error_poor_document_quality_desc),
        "DISPOSABLE_NUMBER_DETECTED" to ErrorConfig(R.string.error_disposable_number, R.string.error_disposable_number_desc),
        "VOIP_NUMBER_DETECTED" to ErrorConfig(R.string.error_voip_number, R.string.error_voip_number_desc),
        "VERIFICATION_CODE_ATTEMPTS_EXCEEDED" to ErrorConfig(R.string.error_verification_code_attempts, R.string.error_verification_code_attempts_desc),
        "DISPOSABLE_EMAIL_DETECTED" to ErrorConfig(R.string.error_disposable_email, R.string.error_disposable_email_desc),
        "BREACHED_EMAIL_DETECTED" to ErrorConfig(R.string.error_breached_email, R.string.error_breached_email_desc),
        "POSSIBLE_MATCH_FOUND" to ErrorConfig(R.string.error_possible_match_found, R.string.error_possible_match_found_desc),
        "PRIVATE_NETWORK_DETECTED" to ErrorConfig(R.string.error_private_network, R.string.error_private_network_desc),
        "COUNTRY_FROM_DOCUMENT_DOES_NOT_MATCH_COUNTRY_FROM_IP" to ErrorConfig(R.string.error_country_ip_mismatch, R.string.error_country_ip_mismatch_desc),
        "DEFAULT" to ErrorConfig(R.string.error_default, R.string.error_default_desc),
        "We couldn't process your PDF. Please upload another document or a photo instead." to ErrorConfig(R.string.error_pdf_could_not_process, R.string.error_pdf_could_not_process),
        "The PDF is encrypted. Please upload a decrypted PDF or a photo instead." to ErrorConfig(R.string.error_pdf_encrypted, R.string.error_pdf_encrypted),
        "The PDF password is incorrect. Please provide the correct password." to ErrorConfig(R.string.error_pdf_password_incorrect, R.string.error_pdf_password_incorrect)
    )

    // Upper-case identifier style keys such as "SOME_ERROR_CODE"
    private val apiKeyPattern = "^[A-Z][A-Z0-9_]+$".toRegex()

    /**
     * Returns a localized title, a generic unknown-error string, or the input unchanged. The
     * result depends on which fallback stage first succeeds.
     */
    fun getErrorMessage(context: Context, apiErrorKey: String): String {
        val config = mapping[apiErrorKey]
        // An exact, case-sensitive hit skips the scan, so "DOCUMENT_EXPIRED" resolves directly
        // even though "POA_DOCUMENT_EXPIRED" also contains it.
        if (config != null) return context.getString(config.titleResId)

        // Fall back to a case-insensitive partial match in either direction
        for ((key, value) in mapping) {
            // The first branch matches when the input embeds a whole key: "Invalid document
            // provided" uppercases to contain "INVALID DOCUMENT". The reverse branch runs only for
            // code-style input, so free text is never matched as a fragment of a longer key.
            // Because any input containing "DEFAULT" also matches, entries declared earlier take
            // priority.
            if (apiErrorKey.uppercase().contains(key.uppercase()) ||
                (isApiErrorKey(apiErrorKey) && key.uppercase().contains(apiErrorKey.uppercase()))) {
                // The first match in declaration order wins. For input "MRZ", the earlier entries
                // "BARCODE_NOT_DETECTED" and "QR_NOT_DETECTED" do not contain it, so
                // "MRZ_NOT_DETECTED" is the first key that does, and its title is returned.
                return context.getString(value.titleResId)
            }
        }

        // A code-shaped key with no match at all gets the generic unknown-error text instead of
        // showing the raw code to the user.
        if (isApiErrorKey(apiErrorKey)) {
            return context.getString(R.string.error_unknown)
        }

        // Unmatched free text is treated as already readable and passed through. This includes an
        // empty string, which matches no key and fails the pattern. It also includes one-letter
        // input, because the pattern needs at least two characters.
        return apiErrorKey
    }

    /**
     * Does no fuzzy matching. It returns null for anything that is not an exact key, so callers
     * must handle a title that comes without a description.
     */
    fun getErrorDescription(context: Context, apiErrorKey: String): String? {
        // The lookup is case-sensitive, so "document_expired" yields null here, even though
        // getErrorMessage would resolve it through the case-insensitive scan.
        val config = mapping[apiErrorKey] ?: return null
        return context.getString(config.descriptionResId)
    }

    /**
     * Whole-string match: it needs an upper-case letter first and then one or more upper-case
     * letters, digits or underscores. "MRZ_V2" passes, but "Mrz" and "MRZ ERROR" fail.
     */
    private fun isApiErrorKey(message: String): Boolean {
        return apiKeyPattern.matches(message)
    }
}

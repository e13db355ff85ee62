package me.didit.sdk.features.idmethods

/**
 * Stable identifiers for every validation failure a field can produce.
 * Resolved to user-facing copy via [IdLookupFieldCopy.errorMessage].
 */
enum class FieldValidationErrorKey {
    /**
     * IdLookupFieldCopy.errorMessage matches these exhaustively, so a new key needs copy added
     * there.
     */
    REQUIRED,
    DIGITS_ONLY,
    EXACT_LENGTH,
    EXACT_LENGTH_DIGITS,
    MIN_LENGTH,
    MAX_LENGTH,
    CHECKSUM,
    INVALID_FORMAT,
    INVALID_OPTION
}

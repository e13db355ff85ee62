package me.didit.sdk.features.idmethods

/**
 * Concrete validation failure with optional interpolation values.
 */
data class FieldValidationError(
    val key: FieldValidationErrorKey,
    /** For MIN_LENGTH / MAX_LENGTH / EXACT_LENGTH — the threshold. */
    val count: Int? = null,
    /** For MIN_LENGTH / MAX_LENGTH / EXACT_LENGTH — the actual length. */
    val actual: Int? = null
)

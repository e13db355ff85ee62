package me.didit.sdk.core.network

/**
 * API error types for the Didit Verification SDK.
 */
sealed class ApiError : Exception() {

    /** Invalid URL error */
    object InvalidUrl : ApiError() {
        /**
         * Exception() is built without a message, so each subtype overrides message itself.
         */
        override val message: String = "Invalid URL"
    }

    /** Network connection error */
    data class NetworkError(override val cause: Throwable) : ApiError() {
        /**
         * If the cause has no message, this reads "Network error: null".
         */
        override val message: String = "Network error: ${cause.localizedMessage}"
    }

    /** HTTP error with status code */
    data class HttpError(val statusCode: Int) : ApiError() {
        /**
         * isForbidden, isRateLimited and isServerSideError match only HttpError. A ServerError
         * with status 403 or 429 returns false for them.
         */
        override val message: String = "HTTP error: $statusCode"
    }

    /** Server error with message and status code (e.g., 400 Bad Request with description) */
    data class ServerError(
        val errorMessage: String,
        val statusCode: Int,
        val maxAgeMonths: Int? = null,
    ) : ApiError() {
        /**
         * This is the raw server text. The phone and email checks below match substrings of it,
         * ignoring case.
         */
        override val message: String = errorMessage
    }

    /** Failed to decode response data */
    data class DecodingError(override val cause: Throwable) : ApiError() {
        override val message: String = "Decoding error: ${cause.localizedMessage}"
    }

    /** Invalid response from server */
    object InvalidResponse : ApiError() {
        override val message: String = "Invalid response from server"
    }

    /**
     * Check if this error represents a forbidden/session expired error (403)
     */
    val isForbidden: Boolean
        get() = this is HttpError && statusCode == 403

    /**
     * Check if this is a session expired error
     */
    val isSessionExpired: Boolean
        get() = isForbidden

    /**
     * Check if this error is a phone-specific validation error
     */
    val isPhoneValidationError: Boolean
        get() = this is ServerError && errorMessage.contains("Invalid phone", ignoreCase = true)

    /**
     * Check if this error is an email-specific validation error
     */
    val isEmailValidationError: Boolean
        get() = this is ServerError && errorMessage.contains("Invalid email", ignoreCase = true)

    /**
     * Check if this error is a rate limit error
     */
    val isRateLimited: Boolean
        get() = this is HttpError && statusCode == 429

    /**
     * Check if this is a server-side error (5xx)
     */
    val isServerSideError: Boolean
        get() = this is HttpError && statusCode in 500..599

    companion object {
        /**
         * Convert HTTP status code to ApiError
         */
        fun fromHttpStatus(statusCode: Int, responseBody: String? = null): ApiError {
            // responseBody is ignored, so this always returns HttpError and never ServerError.
            return HttpError(statusCode)
        }
    }
}

package me.didit.sdk

/**
 * Errors that can occur during verification
 */
sealed class VerificationError : Exception() {
    /** Network error */
    object NetworkError : VerificationError() {
        /**
         * Each object subtype is a singleton and overrides message, because Exception() is
         * constructed without one.
         */
        override val message: String = "Network error"
    }

    /** Session has expired */
    object SessionExpired : VerificationError() {
        override val message: String = "Session has expired"
    }

    /** Maximum retry attempts reached */
    object RetryBlocked : VerificationError() {
        override val message: String = "Maximum verification attempts reached"
    }

    /** Camera permission denied */
    object CameraAccessDenied : VerificationError() {
        override val message: String = "Camera access denied"
    }

    /** SDK not initialized */
    object NotInitialized : VerificationError() {
        override val message: String = "SDK not initialized. Call DiditSdk.initialize() first."
    }

    /** API error */
    data class ApiError(val statusCode: Int, val errorMessage: String) : VerificationError() {
        /**
         * For example, ApiError(404, "Not found") gives "API error (404): Not found". Equality
         * compares only statusCode and errorMessage.
         */
        override val message: String = "API error ($statusCode): $errorMessage"
    }

    /** Unknown error */
    data class Unknown(override val message: String) : VerificationError()
}

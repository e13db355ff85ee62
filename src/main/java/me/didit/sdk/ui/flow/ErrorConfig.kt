/*
 * Holds the title, description and retry flag shown for a flow error, plus a fixed set of preset
 * instances for common failure cases.
 */
package me.didit.sdk.ui.flow

/**
 * Error configuration for flow error states.
 */
data class ErrorConfig(
    val title: String,
    val description: String,
    val isRetryable: Boolean
) {
    /**
     * The presets are shared, immutable values. Use copy() to change their text while keeping a
     * preset's retry flag.
     */
    companion object {
        /**
         * Only DEFAULT and NETWORK_ERROR allow a retry. The expired, blocked and invalid-token
         * presets set isRetryable to false.
         */
        val DEFAULT = ErrorConfig(
            title = "Something went wrong",
            description = "Please try again later.",
            isRetryable = true
        )
        
        val SESSION_EXPIRED = ErrorConfig(
            title = "Session Expired",
            description = "Your verification session has expired. Please start a new session.",
            isRetryable = false
        )
        
        val NETWORK_ERROR = ErrorConfig(
            title = "Connection Error",
            description = "Please check your internet connection and try again.",
            isRetryable = true
        )
        
        val RETRY_BLOCKED = ErrorConfig(
            title = "Verification Attempts Exceeded",
            description = "You have reached the maximum number of verification attempts. Please try again later.",
            isRetryable = false
        )
        
        val INVALID_TOKEN = ErrorConfig(
            title = "Invalid Session",
            description = "The verification session is invalid. Please start a new session.",
            isRetryable = false
        )
    }
}

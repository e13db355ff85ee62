/*
 * Converts error code strings into enum values, decides which errors allow a retry, and chooses
 * the text shown to the user. Callers look a code up with from(), then pass the server message to
 * userMessageToken().
 */
package me.didit.sdk.features.face.models

import kotlin.text.Regex

enum class ActiveLivenessErrorCode(val code: String) {
    INVALID_STEP("invalid_step"),
    INVALID_METHOD("invalid_method"),
    LIVENESS_FAILED("liveness_failed"),
    SESSION_EXPIRED("session_expired"),
    SESSION_NOT_FOUND("session_not_found"),
    CAMERA_ERROR("camera_error"),
    NETWORK_ERROR("network_error"),
    SERVER_ERROR("server_error"),
    UNKNOWN("unknown");

    /**
     * Errors about the step, the method, or the session (expired or not found), as well as
     * UNKNOWN, cannot be retried.
     */
    val canRetry: Boolean
        get() = when (this) {
            LIVENESS_FAILED,
            CAMERA_ERROR,
            NETWORK_ERROR,
            SERVER_ERROR -> true
            else -> false
        }

    fun userMessageToken(webMessage: String?): String {
        if (webMessage.isNullOrEmpty()) return GENERIC_FAILURE_TOKEN
        // A message made only of uppercase letters, digits and underscores, such as "TIMEOUT",
        // counts as a machine code. "Face not found" fails this pattern and is returned unchanged.
        if (webMessage matches MACHINE_CODE_REGEX) {
            return if (this == LIVENESS_FAILED && webMessage == "TIMEOUT") {
                LIVENESS_TIMEOUT_TOKEN
            } else {
                GENERIC_FAILURE_TOKEN
            }
        }
        return webMessage
    }

    companion object {
        const val GENERIC_FAILURE_TOKEN = "face_upload_error"
        const val VERIFICATION_CANCELLED_TOKEN = "face_verification_cancelled"
        const val LIVENESS_TIMEOUT_TOKEN = "face_liveness_timeout"

        /**
         * Any unrecognised string, including an empty one, maps to UNKNOWN.
         */
        fun from(code: String): ActiveLivenessErrorCode =
            entries.firstOrNull { it.code == code } ?: UNKNOWN

        private val MACHINE_CODE_REGEX = Regex("^[A-Z0-9_]+$")
    }
}

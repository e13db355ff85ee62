package me.didit.sdk

/**
 * Sealed class representing the result of a verification flow.
 */
sealed class VerificationResult {
    /**
     * Verification was completed successfully.
     */
    data class Completed(
        val session: SessionData
    ) : VerificationResult()

    /**
     * Verification failed due to an error.
     */
    data class Failed(
        val error: VerificationError,
        val session: SessionData?
    ) : VerificationResult()

    /**
     * User cancelled the verification flow.
     */
    data class Cancelled(
        val session: SessionData?
    ) : VerificationResult()
}

package me.didit.sdk

/**
 * Session data returned after creation
 */
data class SessionData(
    val sessionId: String,
    val status: VerificationStatus
)

package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.SessionStepRaw

/**
 * Response from session creation
 */
internal data class SessionCreationResponse(
    
    /** Unique session identifier */
    @SerializedName("session_id")
    val sessionId: String,
    
    /** Session token */
    @SerializedName("session_token")
    val sessionToken: String,
    
    /** URL to the verification session */
    val url: String,
    
    /** Session status */
    val status: String,
    
    /** Workflow identifier */
    @SerializedName("workflow_id")
    val workflowId: String,
    
    /** Workflow label */
    @SerializedName("workflow_label")
    val workflowLabel: String,
    
    /** Whether email is required */
    @SerializedName("requires_email")
    val requiresEmail: Boolean,
    
    /** Whether this is an existing session */
    @SerializedName("is_existing_session")
    val isExistingSession: Boolean,
    
    /** Whether the session can be retried */
    @SerializedName("can_retry")
    val canRetry: Boolean? = null,
    
    /** Number of retry attempts used */
    @SerializedName("retry_attempts_used")
    val retryAttemptsUsed: Int? = null,
    
    /** Maximum number of retry attempts allowed */
    @SerializedName("max_retry_attempts")
    val maxRetryAttempts: Int? = null,
    
    /** Retry window in days */
    @SerializedName("retry_window_days")
    val retryWindowDays: Int? = null,
    
    /** When retries reset */
    @SerializedName("retry_resets_at")
    val retryResetsAt: String? = null,
    
    /** Current session step */
    @SerializedName("session_step")
    val sessionStep: SessionStepRaw? = null
) {
    /** Whether the user has remaining retry attempts */
    val hasRetryAttempts: Boolean
        get() = canRetry == true && (maxRetryAttempts ?: 0) > (retryAttemptsUsed ?: 0)
    
    /** Remaining retry attempts */
    val remainingRetryAttempts: Int
        get() = ((maxRetryAttempts ?: 0) - (retryAttemptsUsed ?: 0)).coerceAtLeast(0)
}

package me.didit.sdk

/**
 * State of the Didit SDK
 */
sealed class DiditSdkState {
    /** Idle - no active session */
    object Idle : DiditSdkState()

    /** Creating a new session */
    object CreatingSession : DiditSdkState()

    /** Loading */
    object Loading : DiditSdkState()

    /** Ready */
    object Ready : DiditSdkState()

    /** Error occurred */
    data class Error(val message: String) : DiditSdkState()

    /** Check if SDK is in an active session state */
    val isActive: Boolean
        get() = this !is Idle

    /** Check if SDK is loading or creating session */
    val isLoading: Boolean
        get() = this is CreatingSession || this is Loading

    /** Check if SDK is in error state */
    val isError: Boolean
        get() = this is Error
}

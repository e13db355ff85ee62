package com.brilelia.nativeapp.feature.account

/**
 * The signed-in gate's state: Granted carries the session token the profile check accepted.
 */
sealed interface AppAccess {
    data object Checking : AppAccess
    data object SignedOut : AppAccess
    data class Granted(val token: String) : AppAccess
    data class Unavailable(val message: String) : AppAccess
}

/*
 * Failure kinds that NativeIdentityClient raises, each paired with the text shown to users through
 * NativeIdentityFailure.
 */
package com.brilelia.nativeapp.feature.account

/** User-facing reasons a native identity ceremony could not complete. */
enum class NativeIdentityProblem(val displayMessage: String) {
    /**
     * NoPasskey and NoGoogleAccount both come from NoCredentialException; the requested method
     * decides which one is used.
     */
    NoPasskey(
        "No matching passkey is available on this device. Use the device or password manager where you saved it, " +
            "or sign in with your password.",
    ),
    NoGoogleAccount(
        "Add a Google account to this device, then try again.",
    ),
    PasskeyUnavailable(
        "Passkey verification is temporarily unavailable. Please retry or sign in with your password.",
    ),
    FacebookUnavailable(
        "Facebook sign-in could not open. Install or update the Facebook app, then retry.",
    ),
}

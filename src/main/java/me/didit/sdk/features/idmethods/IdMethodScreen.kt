/*
 * Each full-screen state of the ID-method flow is a sealed subtype, so a when over it must cover
 * every case.
 */
package me.didit.sdk.features.idmethods

/** Which full-screen Didit UI is currently shown. */
internal sealed class IdMethodScreen {
    object Entry : IdMethodScreen()
    object DocumentChooser : IdMethodScreen()
    data class WalletLaunch(val providerId: String) : IdMethodScreen()
    data class WalletWaiting(val providerId: String) : IdMethodScreen()
    data class WalletFailed(val providerId: String) : IdMethodScreen()
    /**
     * Keeps the declined method and, when known, the provider; providerId defaults to null.
     */
    data class Declined(
        val method: IdVerificationMethod,
        val providerId: String? = null,
    ) : IdMethodScreen()

    // Form-based ID lookup
    object LookupForm : IdMethodScreen()
    object LookupSelfieIntro : IdMethodScreen()
    object LookupSelfie : IdMethodScreen()
    object LookupFailed : IdMethodScreen()
}

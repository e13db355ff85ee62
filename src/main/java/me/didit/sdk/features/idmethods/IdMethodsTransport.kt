/*
 * Declares the suspend calls the ID-Methods flow makes to start and poll a wallet login and to
 * submit and poll a database lookup; each call wraps its reply in a Result.
 */
package me.didit.sdk.features.idmethods

/**
 * Network surface the ID-Methods flow needs from the wallet and lookup endpoints.
 */
internal interface IdMethodsTransport {
    suspend fun startWallet(
        sessionToken: String,
        walletId: String,
        country: String,
        device: WalletDevice,
        returnUrl: String?,
    ): Result<WalletStartResult>

    suspend fun walletStatus(
        sessionToken: String,
        walletVerificationId: String,
    ): Result<WalletStatusResult>

    /**
     * Because selfie defaults to null, a lookup can be sent with only the country and its fields.
     */
    suspend fun submitLookup(
        sessionToken: String,
        country: String,
        fields: Map<String, String>,
        selfie: String? = null,
    ): Result<IdLookupResponse>

    suspend fun lookupStatus(sessionToken: String): Result<IdLookupResponse>
}

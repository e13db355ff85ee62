/*
 * Holds one snapshot of identity-verification state, with defaults for a fresh start: not busy,
 * provider available, no session, no documents, empty reason. All fields are vals, so any change
 * needs a new instance, such as one made with copy().
 */
package com.brilelia.nativeapp.feature.account

data class KycState(
    val busy: Boolean = false,
    val status: Int = 3,
    val reference: String? = null,
    val verificationUrl: String? = null,
    val sessionToken: String? = null,
    val requiresStepUp: Boolean = false,
    val recoveryAllowed: Boolean = false,
    val retryAt: Long = 0,
    val providerAvailable: Boolean = true,
    val requiresAddress: Boolean = false,
    val addressSubmitted: Boolean = false,
    val reviewRequired: Boolean = false,
    val message: String? = null,
    val documents: Set<String> = emptySet(),
    val reason: String = "",
    val error: String? = null,
)

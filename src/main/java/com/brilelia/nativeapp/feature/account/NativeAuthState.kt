/*
 * Immutable authentication state whose defaults give the starting point: Login mode, credentials
 * step, not busy, no error or wait.
 */
package com.brilelia.nativeapp.feature.account

/**
 * Every property is a val, so a change means a new instance, for example via copy(); equality
 * compares all fourteen properties.
 */
data class NativeAuthState(
    val mode: String = "Login",
    val step: String = "credentials",
    val busy: Boolean = false,
    val challengeAction: String? = null,
    val siteKey: String = "",
    val message: String? = null,
    val linkedReferral: String = "",
    val error: String? = null,
    val waitSeconds: Int = 0,
    val needsKyc: Boolean = false,
    val resendOnlyWait: Boolean = false,
    val nativeMethod: String? = null,
    val socialStep: String? = null,
    val passkeyEmailRequested: Boolean = false,
)

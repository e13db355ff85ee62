package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Top-level wrapper that calls [finishWithSuccess][VerificationCoordinator.finishWithSuccess]. */
internal suspend fun VerificationCoordinator.finishWithSuccessFlow() {
    // Suspending by signature only. The body is a single plain call.
    finishWithSuccess()
}

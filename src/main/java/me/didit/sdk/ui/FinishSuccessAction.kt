/*
 * Binds a VerificationCoordinator into a no-argument function so callers can finish the flow
 * successfully.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed [finish with success][VerificationCoordinator.finishWithSuccess]. */
internal class FinishSuccessAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.finishWithSuccess()
    }
}

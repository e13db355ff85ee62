/*
 * Turns the coordinator's finishWithSuccess into a () -> Unit value, behaving exactly like
 * FinishSuccessAction.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed success callback — invokes [VerificationCoordinator.finishWithSuccess]. */
internal class FinishSuccessCallback(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.finishWithSuccess()
    }
}

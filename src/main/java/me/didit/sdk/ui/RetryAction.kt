/*
 * Wraps a VerificationCoordinator as a no-argument function that asks it to retry when invoked.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed [retry][VerificationCoordinator.retry] action. */
internal class RetryAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.retry()
    }
}

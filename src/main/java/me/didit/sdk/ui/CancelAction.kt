/*
 * Adapts a VerificationCoordinator into a no-argument function value that triggers its cancel when
 * invoked.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed [cancel][VerificationCoordinator.cancel] action. */
internal class CancelAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.cancel()
    }
}

/*
 * Exposes the coordinator's cancel as a plain () -> Unit, identical in behavior to CancelAction.
 */
package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed cancel callback — invokes [VerificationCoordinator.cancel]. */
internal class CancelCallback(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.cancel()
    }
}

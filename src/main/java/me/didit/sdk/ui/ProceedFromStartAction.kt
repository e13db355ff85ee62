package me.didit.sdk.ui

import me.didit.sdk.ui.flow.VerificationCoordinator

/** Asks the coordinator to proceed from the start screen to the next step. */
internal class ProceedFromStartAction(
    private val coordinator: VerificationCoordinator,
) : () -> Unit {
    /**
     * Every invoke calls proceedFromStart. The action holds nothing but the coordinator.
     */
    override fun invoke() {
        coordinator.proceedFromStart()
    }
}

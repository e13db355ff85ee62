/*
 * Adapts the coordinator into a (SessionCurrentStep) -> Unit, which startKybFlow registers through
 * setOnComplete.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed [step-complete][VerificationCoordinator.handleStepComplete] callback. */
internal class StepCompleteCallback(
    private val coordinator: VerificationCoordinator,
) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) {
        // The next step is handed over unchanged; any routing happens in handleStepComplete.
        coordinator.handleStepComplete(nextStep)
    }
}

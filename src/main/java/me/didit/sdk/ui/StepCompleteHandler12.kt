/*
 * Callable that passes each next step straight to the coordinator's handleStepComplete, keeping no
 * state and adding no logic.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepCompleteHandler12(
    private val coordinator: VerificationCoordinator,
) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}

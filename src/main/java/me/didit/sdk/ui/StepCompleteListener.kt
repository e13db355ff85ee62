package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Typed listener for sub-feature step completion callbacks, passed to
 * [the setOnComplete][me.didit.sdk.features.document.DocumentCoordinator.setOnComplete] call.
 */
internal class StepCompleteListener(
    private val coordinator: VerificationCoordinator,
) : (SessionCurrentStep) -> Unit {
    /**
     * nextStep is whatever the finished sub-feature reports. It is passed on as is.
     */
    override fun invoke(nextStep: SessionCurrentStep) {
        coordinator.handleStepComplete(nextStep)
    }
}

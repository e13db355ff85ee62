package me.didit.sdk.ui

import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Typed listener for KYB step-changed callbacks, passed to
 * [the setOnStepChanged][me.didit.sdk.features.kyb.KybCoordinator.setOnStepChanged]
 * call.
 */
internal class KybStepChangedListener(
    private val coordinator: VerificationCoordinator,
) : (SessionCurrentStep) -> Unit {
    /**
     * Each step change the KYB feature reports goes straight to the coordinator's KYB-specific
     * handler.
     */
    override fun invoke(kybStep: SessionCurrentStep) {
        coordinator.handleKybStepChanged(kybStep)
    }
}

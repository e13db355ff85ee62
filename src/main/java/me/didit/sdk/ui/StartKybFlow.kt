package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Top-level coroutine that starts the KYB feature and wires its completion,
 * response, and step-changed callbacks back to the [VerificationCoordinator].
 */
internal suspend fun startKybFlow(
    kybCoordinator: KybCoordinator,
    step: SessionCurrentStep,
    coordinator: VerificationCoordinator,
) {
    // Step data is read from DiditSdk when this runs, so the feature starts with whatever value is
    // current.
    kybCoordinator.start(step, stepData = DiditSdk.getSessionStepData())
    // All three listeners wrap the same coordinator instance.
    kybCoordinator.setOnComplete(StepCompleteCallback(coordinator))
    kybCoordinator.setOnResponse(KybResponseListener(coordinator))
    kybCoordinator.setOnStepChanged(KybStepChangedListener(coordinator))
}

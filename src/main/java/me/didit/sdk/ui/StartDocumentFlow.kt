package me.didit.sdk.ui

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Top-level coroutine that starts the document feature and wires its completion/response
 * callbacks back to the [VerificationCoordinator].
 */
internal suspend fun VerificationCoordinator.startDocumentFlow(
    documentCoordinator: DocumentCoordinator,
    step: SessionCurrentStep,
) {
    // Step data is read from DiditSdk at call time. Callbacks are attached after start returns.
    documentCoordinator.start(step, stepData = DiditSdk.getSessionStepData())
    // Both listeners are bound to this receiver coordinator.
    documentCoordinator.setOnComplete(StepCompleteListener(this))
    documentCoordinator.setOnResponse(StepResponseListener(this))
}

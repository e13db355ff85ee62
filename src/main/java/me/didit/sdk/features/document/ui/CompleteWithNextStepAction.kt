/*
 * Wraps the coordinator's complete call as a function value that takes the session step to move
 * to.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.session.SessionCurrentStep

private class CompleteWithNextStepAction(
    private val coordinator: DocumentCoordinator,
) : (SessionCurrentStep) -> Unit {
    override fun invoke(nextStep: SessionCurrentStep) {
        // The step is passed on unchanged.
        coordinator.complete(nextStep)
    }
}

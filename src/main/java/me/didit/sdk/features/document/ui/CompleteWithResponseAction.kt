/*
 * Function value that forwards a next-step response to the coordinator's complete overload for
 * responses.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.NextStepResponse

private class CompleteWithResponseAction(
    private val coordinator: DocumentCoordinator,
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) {
        // This resolves to the NextStepResponse overload, not the one taking a session step.
        coordinator.complete(response)
    }
}

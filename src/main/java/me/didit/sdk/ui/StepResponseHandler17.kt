/*
 * Callable that passes each step response straight to the coordinator's handleStepResponse,
 * keeping no state of its own.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

internal class StepResponseHandler17(
    private val coordinator: VerificationCoordinator,
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}

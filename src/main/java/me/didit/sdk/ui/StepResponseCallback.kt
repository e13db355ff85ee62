/*
 * Adapts a VerificationCoordinator into a (NextStepResponse) -> Unit so each response reaches
 * handleStepResponse.
 */
package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

/** Typed [step-response][VerificationCoordinator.handleStepResponse] callback. */
internal class StepResponseCallback(
    private val coordinator: VerificationCoordinator,
) : (NextStepResponse) -> Unit {
    override fun invoke(response: NextStepResponse) {
        // The response is forwarded exactly as received, with no filtering or checks here.
        coordinator.handleStepResponse(response)
    }
}

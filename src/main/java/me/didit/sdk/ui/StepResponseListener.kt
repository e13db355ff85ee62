package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Typed listener for sub-feature step response callbacks, passed to
 * [the setOnResponse][me.didit.sdk.features.document.DocumentCoordinator.setOnResponse] call.
 */
internal class StepResponseListener(
    private val coordinator: VerificationCoordinator,
) : (NextStepResponse) -> Unit {
    /**
     * Forwards the sub-feature's response unchanged to the coordinator's shared handler.
     */
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}

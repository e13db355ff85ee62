package me.didit.sdk.ui

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Typed listener for KYB step response callbacks, passed to
 * [the setOnResponse][me.didit.sdk.features.kyb.KybCoordinator.setOnResponse] call.
 */
internal class KybResponseListener(
    private val coordinator: VerificationCoordinator,
) : (NextStepResponse) -> Unit {
    /**
     * Forwards every KYB response unchanged to the coordinator. The listener keeps no state beyond
     * that reference.
     */
    override fun invoke(response: NextStepResponse) {
        coordinator.handleStepResponse(response)
    }
}

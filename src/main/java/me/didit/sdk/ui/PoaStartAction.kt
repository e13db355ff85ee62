/*
 * Returns a suspend action that starts proof of address capture and then routes its completion and
 * response callbacks into the verification coordinator.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Kicks off Proof of Address capture and routes its results into [VerificationCoordinator].
 */
internal suspend fun createPoaStartAction(
    poaCoordinator: PoaCoordinator,
    coordinator: VerificationCoordinator,
): suspend CoroutineScope.() -> Unit {
    return {
        // The step data is read from DiditSdk when the action runs, not when the action is
        // created.
        poaCoordinator.start(DiditSdk.getSessionStepData())
        poaCoordinator.setOnComplete { nextStep ->
            coordinator.handleStepComplete(nextStep)
        }
        poaCoordinator.setOnResponse { response ->
            coordinator.handleStepResponse(response)
        }
    }
}

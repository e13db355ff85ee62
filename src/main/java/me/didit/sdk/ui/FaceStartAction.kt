/*
 * Returns a suspend action that starts face capture with the session step data and then routes
 * completion, response and liveness-reset callbacks into the verification coordinator.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.DiditSdk
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Starts face (liveness) capture and routes [FaceCoordinator] results into [VerificationCoordinator].
 */
internal suspend fun createFaceStartAction(
    faceCoordinator: FaceCoordinator,
    coordinator: VerificationCoordinator,
): suspend CoroutineScope.() -> Unit {
    return {
        // The step data is read from DiditSdk each time the action runs, not when the action is
        // created.
        faceCoordinator.start(DiditSdk.getSessionStepData())
        faceCoordinator.setOnComplete { nextStep ->
            coordinator.handleStepComplete(nextStep)
        }
        faceCoordinator.setOnResponse { response ->
            coordinator.handleStepResponse(response)
        }
        faceCoordinator.setOnActiveLivenessReset {
            // A reset goes to resetBackendProcessing, not to either step handler.
            coordinator.resetBackendProcessing()
        }
    }
}

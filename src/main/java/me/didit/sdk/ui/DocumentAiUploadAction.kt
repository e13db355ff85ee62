/*
 * Returns a suspend coroutine action that, once run, routes the upload manager's completion to the
 * coordinator's step handling.
 */
package me.didit.sdk.ui

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.ui.flow.VerificationCoordinator

/**
 * Wires DocumentAi upload completion into [VerificationCoordinator].
 */
internal suspend fun createDocumentAiUploadAction(
    documentAiUploadManager: DocumentAiUploadManager,
    coordinator: VerificationCoordinator
): suspend CoroutineScope.() -> Unit {
    return {
        // This only registers the callback, so the coordinator hears nothing until the manager
        // calls it.
        documentAiUploadManager.onComplete = { nextStep ->
            coordinator.handleStepComplete(nextStep)
        }
    }
}

/*
 * Turns a camera exception into an UNEXPECTED_CAMERA_ERROR event for the face passive liveness
 * step and the face camera component.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

internal class CameraErrorLogger : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // A null exception message falls back to the simple class name, and the full class name is
        // always sent in the metadata.
        EventService.cameraErrorLog(
            "UNEXPECTED_CAMERA_ERROR",
            SessionEventStep.FACE_PASSIVE_LIVENESS,
            SessionEventComponent.FACE_CAMERA,
            error.message ?: error.javaClass.simpleName,
            mapOf(
                "exception_class" to error.javaClass.name,
                "source" to "CameraManager.setupAndStartSession",
            ),
        )
    }
}

/*
 * Holds string constants naming camera, permission, worker, photo, capture-process and
 * detector-engine conditions, each constant's value spelled exactly like its own name so logs and
 * code read the same.
 */
package me.didit.sdk.core.network

/**
 * Error codes for camera, worker and detector failures.
 */
object CameraErrorCodes {

    /**
     * Declared as const val, so each is a compile-time constant usable in annotations and when
     * branches.
     */
    const val NO_PERMISSIONS_GIVEN = "NO_PERMISSIONS_GIVEN"

    const val CAMERA_TIMEOUT = "CAMERA_TIMEOUT"
    const val CAMERA_RECOVERED_AFTER_STALL = "CAMERA_RECOVERED_AFTER_STALL"
    const val UNEXPECTED_CAMERA_ERROR = "UNEXPECTED_CAMERA_ERROR"

    const val FRONT_CAMERA_SELFIE_RECOVERED_AFTER_RETRY = "FRONT_CAMERA_SELFIE_RECOVERED_AFTER_RETRY"

    const val WORKER_SERVICE_ERROR = "WORKER_SERVICE_ERROR"
    const val NO_VIDEO_BLOBS = "NO_VIDEO_BLOBS"
    const val PHOTO_BLOB_NULL = "PHOTO_BLOB_NULL"

    const val CAPTURE_PROCESS_DEATH = "CAPTURE_PROCESS_DEATH"

    // Detector engine events.
    const val DETECTOR_ENGINE_CANDIDATE_INIT_FAILED = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED"
    const val DETECTOR_ENGINE_SELECTED = "DETECTOR_ENGINE_SELECTED"
    const val DETECTOR_INFERENCE_LATENCY = "DETECTOR_INFERENCE_LATENCY"
}

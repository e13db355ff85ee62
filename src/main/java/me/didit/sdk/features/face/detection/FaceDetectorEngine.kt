package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * Bridges the core liveness flow to an on-device face-detection model without a hard dependency on
 * it. Implementations are discovered reflectively by [FaceDetectorEngineLoader]; when none is present
 * the loader returns `null` and the flow falls back to manual capture. Detection results are delivered
 * through [onDetectionResult] / [onInferenceLatencyMs].
 */
interface FaceDetectorEngine {
    /** Receives a detection together with two float values once the model finishes a frame. */
    var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)?

    /** Receives per-frame inference latency in ms. */
    var onInferenceLatencyMs: ((Float) -> Unit)?

    /** Loads the on-device model referenced by [modelFile]. */
    fun initialize(modelFile: File, context: Context)

    /** Submits a frame for asynchronous detection. */
    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    )

    /** Releases the underlying detector. */
    fun cleanup()
}

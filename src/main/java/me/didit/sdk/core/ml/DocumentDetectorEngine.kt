/*
 * Defines a detector that is set up with a model file, takes frames through detectAsync and
 * releases its resources in cleanup. detectAsync returns nothing, so results arrive through
 * callbacks: onDetectionResult receives a box, or null, plus two float values, and
 * onInferenceLatencyMs receives the inference time in milliseconds.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import java.io.File

interface DocumentDetectorEngine {
    val isUsingGPU: Boolean
    var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)?
    var onInferenceLatencyMs: ((Float) -> Unit)?
    val currentRotation: Int

    fun initialize(modelFile: File, context: Context)
    fun detectAsync(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    )

    fun cleanup()
}

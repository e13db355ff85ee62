// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.vision.facedetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.PlainDetection
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class FaceDetectorResult internal constructor(private val timestampMs: Long, private val detections: List<Detection>) {
    fun timestampMs() = timestampMs
    fun detections() = detections
}

/**
 * Answers each frame at once, on the caller's thread. The "face" is the plain detection; its eyes
 * sit at a third and two thirds of the box's width, 40% down, and its nose at the differing
 * pixels' mean x, 60% down (so a lopsided blob reads as a turned head). Rotation is not applied:
 * the SDK hands over frames already upright.
 */
class FaceDetector private constructor(private val options: FaceDetectorOptions) : AutoCloseable {

    fun detectAsync(image: MPImage, timestampMs: Long) = detectAsync(image, ImageProcessingOptions.builder().build(), timestampMs)

    fun detectAsync(image: MPImage, processingOptions: ImageProcessingOptions, timestampMs: Long) {
        val found = try {
            PlainDetection.of(image.bitmap)
        } catch (e: RuntimeException) {
            options.errorListener?.onError(e)
            return
        }
        val w = image.bitmap.width.toFloat()
        val h = image.bitmap.height.toFloat()
        val detections = listOfNotNull(
            found?.takeIf { it.score >= options.minDetectionConfidence }?.let { d ->
                val b = d.box
                fun at(fx: Float, fy: Float) = NormalizedKeypoint((b.left + b.width() * fx) / w, (b.top + b.height() * fy) / h)
                val nose = NormalizedKeypoint(d.centroidX, (b.top + b.height() * 0.6f) / h)
                Detection(listOf(Category(d.score, "face")), b, Optional.of(listOf(at(1 / 3f, 0.4f), at(2 / 3f, 0.4f), nose)))
            }
        )
        options.resultListener?.run(FaceDetectorResult(timestampMs, detections), image)
    }

    override fun close() = Unit

    class FaceDetectorOptions private constructor(
        val minDetectionConfidence: Float,
        val resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var minDetectionConfidence = 0.5f
            private var resultListener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null
            fun setBaseOptions(options: BaseOptions) = this
            fun setMinDetectionConfidence(confidence: Float) = apply { minDetectionConfidence = confidence }
            fun setRunningMode(mode: RunningMode) = this
            fun setResultListener(listener: OutputHandler.ResultListener<FaceDetectorResult, MPImage>) = apply { resultListener = listener }
            fun setErrorListener(listener: ErrorListener) = apply { errorListener = listener }
            fun build() = FaceDetectorOptions(minDetectionConfidence, resultListener, errorListener)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic fun createFromOptions(context: Context, options: FaceDetectorOptions) = FaceDetector(options)
    }
}

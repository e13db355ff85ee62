// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.PlainDetection
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class ObjectDetectorResult internal constructor(private val timestampMs: Long, private val detections: List<Detection>) {
    fun timestampMs() = timestampMs
    fun detections() = detections
}

/** Answers each frame at once, on the caller's thread, with at most one "document" detection. */
class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {

    /**
     * The timestamp and running mode are not checked here, unlike MediaPipe, which rejects a
     * timestamp not greater than the last one and accepts detectAsync only in LIVE_STREAM mode.
     */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        val found = try {
            PlainDetection.of(image.bitmap)
        } catch (e: RuntimeException) {
            options.errorListener?.onError(e)
            return
        }
        val detections = listOfNotNull(
            found?.takeIf { it.score >= options.scoreThreshold }
                ?.let { Detection(listOf(Category(it.score, "document")), it.box, Optional.empty()) }
        ).take(options.maxResults)
        options.resultListener?.run(ObjectDetectorResult(timestampMs, detections), image)
    }

    override fun close() = Unit

    class ObjectDetectorOptions private constructor(
        val scoreThreshold: Float,
        val maxResults: Int,
        val resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder internal constructor() {
            private var scoreThreshold = 0f
            private var maxResults = 1
            private var resultListener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>? = null
            private var errorListener: ErrorListener? = null
            /**
             * The model path and delegate are ignored here, unlike MediaPipe, whose
             * createFromOptions loads the model they name.
             */
            fun setBaseOptions(options: BaseOptions) = this
            fun setScoreThreshold(threshold: Float) = apply { scoreThreshold = threshold }
            fun setMaxResults(max: Int) = apply { maxResults = max }
            fun setRunningMode(mode: RunningMode) = this
            fun setResultListener(listener: OutputHandler.ResultListener<ObjectDetectorResult, MPImage>) = apply { resultListener = listener }
            fun setErrorListener(listener: ErrorListener) = apply { errorListener = listener }
            fun build() = ObjectDetectorOptions(scoreThreshold, maxResults, resultListener, errorListener)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic fun createFromOptions(context: Context, options: ObjectDetectorOptions) = ObjectDetector(options)
    }
}

/*
 * Wraps a MediaPipe face detector that runs in LIVE_STREAM mode. initialize builds the detector
 * from a model file, detectAsync submits frames, and results arrive through MediaPipe's listener
 * in handleResult, which reports the first detection with its score and labeled keypoints.
 * detectAsync stores the frame size, swapped for 90/270 rotation, in fields that the listeners
 * read when they fire. Submission times are stored per timestamp so the listener can report
 * latency. initialize must succeed before detectAsync does anything, and cleanup closes the
 * detector and resets state.
 */
package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult

import java.io.File

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.detection.FaceDetectionResult
import me.didit.sdk.features.face.detection.FaceDetectorEngine
import me.didit.sdk.features.face.detection.FaceKeypoint

/**
 * MediaPipe implementation of [FaceDetectorEngine].
 *
 * Runs MediaPipe Face Detector in LIVE_STREAM mode and delivers async results
 * including bounding box and 6 keypoints (right eye, left eye, nose tip, mouth center,
 * right ear tragion, left ear tragion).
 *
 * Usage:
 * ```kotlin
 * detector = MediaPipeFaceDetector()
 * detector.onDetectionResult = { result, width, height -> ... }
 * detector.initialize(modelFile, context)
 * detector.detectAsync(bitmap, timestampMs, videoW, videoH, rotation)
 * detector.cleanup()
 * ```
 */
class MediaPipeFaceDetector : FaceDetectorEngine {

    /**
     * Null until setupDetector succeeds and again after cleanup; detectAsync returns early while
     * it is null.
     */
    private var faceDetector: FaceDetector? = null
    /**
     * setupDetector uses this with a non-null assertion, so initialize sets it before calling
     * setupDetector.
     */
    private var appContext: Context? = null

    override var onDetectionResult: ((FaceDetectionResult?, Float, Float) -> Unit)? = null
    override var onInferenceLatencyMs: ((Float) -> Unit)? = null

    /**
     * Passed to MediaPipe as the minimum detection confidence; detections scoring below it are not
     * returned.
     */
    private val scoreThreshold = 0.35f
    /**
     * Upright frame size written by detectAsync and read by the listeners; for example, a 640x480
     * frame with rotation 90 is stored as 480x640.
     */
    private var currentVideoWidth = 0f
    private var currentVideoHeight = 0f
    private var isReady = false

    /**
     * Last timestamp handed to MediaPipe; cleanup resets it to 0.
     */
    private var lastTimestamp = 0L

    /**
     * Submission time (System.nanoTime) per frame timestamp, used to compute inference latency
     * when the LIVE_STREAM listener fires. Keeps at most 64 entries, dropping the oldest inserted.
     */
    private val acceptedNanosByTimestamp: MutableMap<Long, Long> = object : LinkedHashMap<Long, Long>() {
        // Runs after each insert, so adding a 65th entry evicts the earliest one, and entries for
        // frames whose results never arrive stay bounded.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Long>): Boolean = size > 64
    }

    override fun initialize(modelFile: File, context: Context) {
        appContext = context.applicationContext

        // Checked before touching MediaPipe so that a missing model fails with a clear message.
        if (!modelFile.exists()) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeFaceDetector] Model file not found: ${modelFile.absolutePath}")
            throw IllegalStateException("Face detection model not found")
        }

        try {
            setupDetector(modelFile)
            // Set only after setupDetector returns; on failure the exception is logged and
            // rethrown to the caller.
            isReady = true
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[MediaPipeFaceDetector] Initialized successfully")
        } catch (e: Exception) {
            isReady = false
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeFaceDetector] Initialization failed: ${e.message}")
            throw e
        }
    }

    override fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int) {
        val detector = faceDetector ?: return
        if (!isReady) return

        // For quarter turns, width and height swap roles.
        val rotated = rotationDegrees == 90 || rotationDegrees == 270
        currentVideoWidth = if (rotated) videoHeight else videoWidth
        currentVideoHeight = if (rotated) videoWidth else videoHeight

        // Ensure strictly monotonically increasing timestamps
        val validTimestamp = maxOf(timestampMs, lastTimestamp + 1)
        // LIVE_STREAM mode rejects timestamps that are not increasing. For example, inputs 100,
        // 100, 95 become 100, 101, 102.
        lastTimestamp = validTimestamp

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            // The map is shared with the listener thread, hence the lock. The time is recorded
            // before submission so that a fast result can still find it.
            synchronized(acceptedNanosByTimestamp) {
                acceptedNanosByTimestamp[validTimestamp] = System.nanoTime()
            }
            // With rotation 0, no processing options are built.
            if (rotationDegrees == 0) {
                detector.detectAsync(mpImage, validTimestamp)
            } else {
                detector.detectAsync(
                    mpImage,
                    ImageProcessingOptions.builder()
                        .setRotationDegrees(rotationDegrees)
                        .build(),
                    validTimestamp
                )
            }
        } catch (e: Exception) {
            // The error is logged and the frame is dropped; its map entry stays until it is
            // evicted.
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeFaceDetector] detectAsync error: ${e.message}")
        }
    }

    /**
     * onDetectionResult is cleared so late callbacks go nowhere, and lastTimestamp is reset so a
     * re-initialized detector starts numbering afresh.
     */
    override fun cleanup() {
        try {
            faceDetector?.close()
            faceDetector = null
            isReady = false
            onDetectionResult = null
            lastTimestamp = 0L
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[MediaPipeFaceDetector] Cleaned up")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeFaceDetector] Cleanup error: ${e.message}")
        }
    }

    /**
     * Loads the model from its absolute path and runs inference on the CPU delegate.
     */
    private fun setupDetector(modelFile: File) {
        val baseOptions = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
            .setDelegate(Delegate.CPU)
            .build()

        val options = FaceDetector.FaceDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setMinDetectionConfidence(scoreThreshold)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result: FaceDetectorResult, _ ->
                handleResult(result)
            }
            .setErrorListener { e ->
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeFaceDetector] Detection error: ${e.message}")
                // A detection error is reported as a no-face result for the current frame size.
                onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            }
            .build()

        faceDetector = FaceDetector.createFromOptions(appContext!!, options)
    }

    private fun handleResult(result: FaceDetectorResult) {
        // remove consumes the entry, so it is used once. The result is null if the entry was
        // evicted, and then no latency is reported. For example, a difference of 12_500_000 ns
        // gives 12.5 ms.
        val acceptedNanos = synchronized(acceptedNanosByTimestamp) {
            acceptedNanosByTimestamp.remove(result.timestampMs())
        }
        if (acceptedNanos != null) {
            onInferenceLatencyMs?.invoke((System.nanoTime() - acceptedNanos) / 1_000_000f)
        }
        val detections = result.detections()

        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, currentVideoWidth, currentVideoHeight)
            return
        }

        // Only the first detection is used; any others are ignored.
        val det = detections[0]
        val box = det.boundingBox()

        val keypoints = mutableListOf<FaceKeypoint>()
        val kps = det.keypoints()
        if (kps.isPresent) {
            val kpsList = kps.get()
            // Labels are assigned by position; keypoints past the sixth are labeled "unknown".
            // Coordinates are passed on as MediaPipe returns them.
            val labels = listOf("right_eye", "left_eye", "nose_tip", "mouth_center", "right_ear_tragion", "left_ear_tragion")
            for ((idx, kp) in kpsList.withIndex()) {
                keypoints.add(FaceKeypoint(kp.x(), kp.y(), labels.getOrElse(idx) { "unknown" }))
            }
        }

        // The score is that of the first category, or 0 when there are no categories.
        val detResult = FaceDetectionResult(
            RectF(box.left, box.top, box.right, box.bottom),
            if (det.categories().isNotEmpty()) det.categories()[0].score() else 0f,
            keypoints
        )

        onDetectionResult?.invoke(detResult, currentVideoWidth, currentVideoHeight)
    }
}

package me.didit.sdk.autodetection.ml

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult

import java.io.File

import me.didit.sdk.core.ml.DocumentDetectionResult
import me.didit.sdk.core.ml.DocumentDetectorEngine
import me.didit.sdk.core.utils.SdkLogger

/**
 * MediaPipe-based document detector wrapper.
 * Handles detector creation with configurable delegate (CPU or GPU).
 */
class MediaPipeDocumentDetector : DocumentDetectorEngine {
    
    // ==================== CALLBACKS ====================
    
    /**
     * Called when detection completes. Parameters: (result, videoWidth, videoHeight).
     */
    override var onDetectionResult: ((DocumentDetectionResult?, Float, Float) -> Unit)? = null
    
    /**
     * Called with inference latency in milliseconds.
     */
    override var onInferenceLatencyMs: ((Float) -> Unit)? = null
    
    // ==================== STATE ====================
    
    private var objectDetector: ObjectDetector? = null
    /**
     * Written by the MediaPipe listeners, which run asynchronously, and read by the thread calling
     * detectAsync.
     */
    @Volatile private var isProcessing = false
    private var appContext: Context? = null
    
    /** Whether the detector is ready to process frames. */
    private var isReady: Boolean = false
    
    /** Whether GPU delegate is currently active. */
    override var isUsingGPU: Boolean = false
        private set
    
    /** The most recently used rotation degrees from detectAsync(). */
    override var currentRotation: Int = 0
        private set
    
    private var lastVideoWidth: Float = 0f
    private var lastVideoHeight: Float = 0f
    
    // MediaPipe requires timestamps to be monotonically increasing
    private var lastTimestamp: Long = 0L
    
    @Volatile private var acceptedNanos: Long = 0L
    
    // Detection configuration
    private val scoreThreshold = 0.3f
    private val maxResults = 1
    
    // ==================== PUBLIC API ====================
    
    /**
     * Initialize the document detector with the given model using the CPU delegate.
     * 
     * @param modelFile The model file in internal storage to load
     * @param context Context whose application context is used to create the detector
     * @throws Exception if model loading fails
     */
    override fun initialize(modelFile: File, context: Context) {
        // Store application context for detector creation
        appContext = context.applicationContext
        
        try {
            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[MediaPipeDocumentDetector] Initializing with CPU delegate...")
            
            val startTime = SystemClock.elapsedRealtime()
            setupDetector(modelFile, useGPU = false)
            val elapsedMs = SystemClock.elapsedRealtime() - startTime
            
            isReady = true
            isUsingGPU = false
            
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[MediaPipeDocumentDetector] CPU initialization succeeded (${elapsedMs}ms)")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeDocumentDetector] CPU init failed: ${e.message}")
            // Keeps detectAsync a no-op after a failed load; the exception is rethrown so the
            // caller sees it.
            isReady = false
            throw e
        }
    }
    
    /**
     * Setup the detector with the specified delegate.
     * 
     * @param modelFile The model file in internal storage
     * @param useGPU Whether to use GPU delegate or CPU delegate
     */
    private fun setupDetector(modelFile: File, useGPU: Boolean) {
        // Configure base options with model and delegate
        val baseOptionsBuilder = BaseOptions.builder()
            .setModelAssetPath(modelFile.absolutePath)
        
        baseOptionsBuilder.setDelegate(if (useGPU) Delegate.GPU else Delegate.CPU)
        
        val baseOptions = baseOptionsBuilder.build()
        
        // Configure detector options
        val options = ObjectDetector.ObjectDetectorOptions.builder()
            .setBaseOptions(baseOptions)
            .setScoreThreshold(scoreThreshold)
            .setMaxResults(maxResults)
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, _ -> handleResult(result) }
            .setErrorListener { error ->
                isProcessing = false
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeDocumentDetector] Detection error: ${error.message}")
            }
            .build()
        
        // Relies on initialize having stored appContext first; otherwise the !! throws.
        objectDetector = ObjectDetector.createFromOptions(
            appContext!!,
            options
        )
    }
    
    /**
     * Process a bitmap for detection (async mode).
     * Frames arriving while a detection is in flight are dropped.
     */
    override fun detectAsync(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int) {
        val detector = objectDetector ?: return
        // Only one frame is in flight at a time. The flag is cleared by the result listener, the
        // error listener or the catch below, and every other frame is dropped.
        if (!isReady || isProcessing) return
        
        // Set before submitting so that clearing it in the listener can't be overwritten by this
        // assignment.
        isProcessing = true
        
        // Store the rotation and dimensions used for this frame
        currentRotation = rotationDegrees
        // With one frame in flight, these sizes belong to the frame the next result answers.
        lastVideoWidth = videoWidth
        lastVideoHeight = videoHeight
        
        // Ensure timestamp is monotonically increasing (MediaPipe requirement)
        val safeTimestamp = maxOf(timestampMs, lastTimestamp + 1)
        // For example, a frame stamped 100 after a previous 100 is sent as 101, so repeated or
        // backward camera timestamps still reach MediaPipe strictly increasing.
        lastTimestamp = safeTimestamp
        
        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            // Stamped just before submission, so the reported latency excludes wrapping the
            // bitmap.
            acceptedNanos = System.nanoTime()
            detector.detectAsync(mpImage, safeTimestamp)
        } catch (e: Exception) {
            isProcessing = false
            // Zero marks that no frame is awaiting a result, so a failed submission reports no
            // latency.
            acceptedNanos = 0L
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeDocumentDetector] detectAsync error: ${e.message}")
        }
    }
    
    /**
     * Handle detection results from MediaPipe callback.
     */
    private fun handleResult(result: ObjectDetectorResult) {
        // Cleared first so a callback below that submits a new frame isn't dropped.
        isProcessing = false

        // Report latency measured from when the frame was accepted
        val accepted = acceptedNanos
        if (accepted != 0L) {
            // Cleared so a repeated callback can't report latency twice for one frame.
            acceptedNanos = 0L
            val inferenceMs = (System.nanoTime() - accepted).toFloat() / 1_000_000f
            onInferenceLatencyMs?.invoke(inferenceMs)
        }

        val detections = result.detections()
        
        if (detections.isEmpty()) {
            onDetectionResult?.invoke(null, lastVideoWidth, lastVideoHeight)
            return
        }
        
        // maxResults is 1, so this is the only detection.
        val detection = detections[0]
        val box = detection.boundingBox()
        val detectionResult = DocumentDetectionResult(
            originX = box.left,
            originY = box.top,
            width = box.width(),
            height = box.height(),
            confidence = detection.categories().firstOrNull()?.score() ?: 0f
        )
        
        // Filter out detections that span the entire frame
        val filteredResult = filterDetection(detectionResult, lastVideoWidth, lastVideoHeight)
        // Null is reported both when nothing was found and when the box was filtered out, so
        // listeners can't tell these apart.
        onDetectionResult?.invoke(filteredResult, lastVideoWidth, lastVideoHeight)
    }
    
    /**
     * Filter detection results.
     * Returns null if the detection covers the entire frame.
     */
    private fun filterDetection(detection: DocumentDetectionResult, videoWidth: Float, videoHeight: Float): DocumentDetectionResult? {
        if (detection.coversEntireFrame(videoWidth, videoHeight)) {
            return null
        }
        return detection
    }
    
    /**
     * Clean up resources.
     */
    override fun cleanup() {
        try {
            objectDetector?.close()
            objectDetector = null
            isReady = false
            isProcessing = false
            // A new detector can accept timestamps starting low again.
            lastTimestamp = 0L
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[MediaPipeDocumentDetector] Cleaned up")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[MediaPipeDocumentDetector] Cleanup error: ${e.message}")
        }
    }
}

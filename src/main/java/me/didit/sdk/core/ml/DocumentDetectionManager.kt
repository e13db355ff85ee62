package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Document Detection Manager
 *
 * Manages ML detection logic including:
 * - Document detection through a [DocumentDetectorEngine]
 * - Position feedback based on bounding box coordinates
 * - Document stability tracking
 * - Auto-capture triggering based on stability and timing
 * - State management using StateFlow
 */
class DocumentDetectionManager {

    // MARK: - Public State (Observable via StateFlow)

    /** Current detection state */
    private val _state = MutableStateFlow<DetectionState>(DetectionState.Loading)
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    /** Closeness score (0.0 - 1.0) */
    private val _closenessScore = MutableStateFlow(0f)
    val closenessScore: StateFlow<Float> = _closenessScore.asStateFlow()

    /** Whether currently scanning/locked on document */
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /** Current instruction message */
    private val _currentInstruction = MutableStateFlow(InstructionMessage.LOADING)
    val currentInstruction: StateFlow<InstructionMessage> = _currentInstruction.asStateFlow()

    /** Detected bounding box in view coordinates */
    private val _detectedBoundingBoxInViewCoords = MutableStateFlow<RectF?>(null)
    val detectedBoundingBoxInViewCoords: StateFlow<RectF?> = _detectedBoundingBoxInViewCoords.asStateFlow()

    /** Whether auto-detection is available (detector initialized successfully) */
    var isAutoDetectionEnabled = false
        private set

    /**
     * Reason auto-detection failed to initialize (model download error, engine
     * init failure, …), or null when it's available / hasn't been tried yet.
     */
    var autoDetectionFailureReason: String? = null
        private set

    /** Whether this is a passport capture */
    var isPassport = false
        set(value) {
            field = value
            // Switching document type also swaps the capture thresholds: counts, stability window,
            // threshold and minimum time.
            config = if (value) DetectionConfig.PASSPORT else DetectionConfig.ID_CARD
        }

    /**
     * Whether the back side of the document is being captured.
     * When `true`, the placement instruction uses the back-side wording.
     */
    var isBackSide = false

    // MARK: - Private State

    private var detector: DocumentDetectorEngine? = null
    private var lastBitmap: Bitmap? = null  // Store last bitmap for quality analysis
    private var config = DetectionConfig.ID_CARD

    /**
     * Per-session aggregator of the detector's inference latency callbacks,
     * summarized and reported in [cleanup].
     */
    private val latencySampler = InferenceLatencySampler()

    // Position feedback tracking
    private var positionCounter = 0
    private var qualityCounter = 0
    /**
     * Zero means no stable run is in progress. Otherwise it holds wall-clock milliseconds.
     */
    private var stableStartTime: Long = 0L

    // Document stability tracking
    private val detectionHistory = mutableListOf<DocumentDetectionResult>()

    // MARK: - Grace Window
    //
    // While the user is holding the document, a few lost, misaligned or unstable
    // frames are tolerated before the counters are reset.

    /** Frames tolerated while holding before the lock is considered lost */
    private val graceFrameLimit = 4
    /**
     * Starts at 0, so grace is impossible until a stable frame refills it to graceFrameLimit. Each
     * reset sets it back to 0.
     */
    private var graceFramesLeft = 0

    // MARK: - Holding-Mode Tolerance
    //
    // Once the user is holding the document (positionCounter > 0), the aspect,
    // size, margin and stability gates are relaxed.
    private val idCardAspectRatio = 1.586f            // 85.6 x 53.98mm
    private val passportAspectRatio = 1.42f            // ISO 7810 ID-3
    private val aspectRatioTolerance = 0.15f
    /** Size envelope factors applied while holding. */
    private val holdingMinSizeRelax = 0.80f
    private val holdingMaxSizeRelax = 1.10f
    /** Margin factor applied while holding. */
    private val holdingMarginRelax = 1.3f
    /** Added to [aspectRatioTolerance] while holding. */
    private val holdingExtraAspectRatioTolerance = 0.05f
    /** Stability threshold factor applied while holding. */
    private val holdingStabilityRelax = 1.5f

    /** Called when auto-capture is triggered */
    var onAutoCapture: (() -> Unit)? = null
    var onInstructionChange: ((InstructionMessage) -> Unit)? = null
    var viewWidth = 0f
    var viewHeight = 0f

    // MARK: - Constants

    /** Delay before showing manual capture button */
    val manualButtonDelay = 5.0

    /** Guide frame coordinates for position validation */
    var guideFrame = RectF()

    // MARK: - Initialization

    /**
     * Initialize document detection, downloading the model if needed.
     */
    suspend fun initialize(context: Context) {
        // Cleared so a repeated initialize doesn't report the previous failure or latency samples.
        autoDetectionFailureReason = null
        latencySampler.reset()
        // Create the preferred detector engine
        val initialDetector = DocumentDetectorEngineLoader.create()
        // With no engine at all, the state becomes Error but autoDetectionFailureReason stays
        // null.
        if (initialDetector == null) {
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
            // Manual fallback will handle capture
            return
        }

        _state.value = DetectionState.Loading
        _currentInstruction.value = InstructionMessage.LOADING

        try {
            // Download model if needed
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureModelAvailable(context)
            }

            if (modelFile == null) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DetectionManager] Model download failed")
                autoDetectionFailureReason = "Document detection model download failed"
                isAutoDetectionEnabled = false
                _state.value = DetectionState.Error(fallbackToManual = true)
                // Manual fallback will handle capture
                return
            }

            // Initialize detector with downloaded model, falling back to the next engine on failure.
            var candidate = initialDetector
            var initFailure = tryInitialize(candidate, modelFile, context)
            if (initFailure != null) {
                val fallback = DocumentDetectorEngineLoader.createAfter(candidate)
                EventService.cameraErrorLog(
                    error = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                    component = SessionEventComponent.DOCUMENT_CAMERA,
                    errorDetails = initFailure.message,
                    additionalDetails = mapOf(
                        "candidate_class" to candidate.javaClass.name,
                        "fallback_class" to (fallback?.javaClass?.name ?: "manual_capture"),
                    ),
                )
                if (fallback != null) {
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[DetectionManager] ${candidate::class.java.simpleName} init failed (${initFailure.message}); trying ${fallback::class.java.simpleName}")
                    }
                    // The failed engine is released before being replaced. With no fallback, the
                    // failed candidate is kept for the re-download retry.
                    candidate.cleanup()
                    candidate = fallback
                    initFailure = tryInitialize(candidate, modelFile, context)
                }
            }
            if (initFailure != null) {
                // Rethrown into the outer catch, which sets the Error state with this message as
                // the failure reason.
                if (initFailure is DetectorRuntimeUnavailableException) {
                    // A missing runtime is not fixed by re-downloading the model
                    candidate.cleanup()
                    throw initFailure
                }
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[DetectionManager] Detector init failed on every engine (${initFailure.message}); re-downloading the model once")
                }
                val freshModel = withContext(Dispatchers.IO) {
                    ModelDownloader.ensureModelAvailable(context, forceRefresh = true)
                }
                // If the forced download yields nothing, the engine's original init failure is
                // reported instead.
                if (freshModel == null) {
                    candidate.cleanup()
                    throw initFailure
                }
                // Retries only the last candidate tried. A second failure here propagates to the
                // outer catch.
                try {
                    withContext(Dispatchers.IO) { candidate.initialize(freshModel, context) }
                } catch (e: Exception) {
                    candidate.cleanup()
                    throw e
                }
            }

            // Callbacks are attached only after an engine has initialized.
            candidate.onDetectionResult = { result, w, h -> handleDetectionResult(result, w, h) }

            // Feed per-frame inference latency into the sampler; summarized in [cleanup]
            candidate.onInferenceLatencyMs = { ms -> latencySampler.record(ms) }

            // detector is set only on success, so processFrame drops every frame until this point.
            detector = candidate
            isAutoDetectionEnabled = true
            _state.value = DetectionState.Ready
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT

            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Initialized successfully (GPU: ${candidate.isUsingGPU})")
            EventService.cameraErrorLog(
                error = "DETECTOR_ENGINE_SELECTED",
                step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                additionalDetails = mapOf(
                    "detector" to "document",
                    "engine_class" to candidate.javaClass.name,
                ),
            )

        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DetectionManager] Initialization failed: ${e.message}")
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(fallbackToManual = true)
            // Manual fallback will handle capture
        }
    }

    /**
     * Initializes [engine] on the IO dispatcher and returns the failure instead
     * of throwing it; cancellation is still propagated.
     */
    private suspend fun tryInitialize(engine: DocumentDetectorEngine, file: File, context: Context): Exception? =
        try {
            withContext(Dispatchers.IO) { engine.initialize(file, context) }
            null
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Same ordering rule as in initialize: cancellation must not be returned as an init
            // failure.
            throw e
        } catch (e: Exception) {
            e
        }

    // MARK: - Frame Processing

    /**
     * Process a camera frame for document detection.
     * Frames are ignored until auto-detection is enabled.
     */
    fun processFrame(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int = 0) {
        if (!isAutoDetectionEnabled || detector == null) {
            return
        }

        lastBitmap = bitmap
        detector?.detectAsync(bitmap, timestampMs, videoWidth, videoHeight, rotationDegrees)
    }

    /**
     * Handle detection result from the detector engine.
     */
    internal fun handleDetectionResult(result: DocumentDetectionResult?, width: Float, height: Float) {
        if (result == null) {
            // While grace remains, the UI stays as if the document is still there
            if (consumeGraceFrame()) return

            // Reached only once grace is spent or was never active. The stability history is kept
            // so a document that returns can be judged straight away.
            updateState(DetectionState.NoDocument)
            _closenessScore.value = 0f
            _isScanning.value = false
            _detectedBoundingBoxInViewCoords.value = null
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
            // Keep `detectionHistory` so brief interruptions (glare, motion blur)
            // don't force a complete reset of the stability tracking.
            resetCountersButKeepHistory()
            return
        }

        processDetection(result, width, height)
    }

    /**
     * Process detection result and update state.
     * Includes document stability checking.
     */
    private fun processDetection(result: DocumentDetectionResult, width: Float, height: Float) {
        // Transform bounding box to view coordinates
        val transformedBbox = transformToViewCoordinates(result, width, height)
        _detectedBoundingBoxInViewCoords.value = transformedBbox

        // Use relaxed gates while the user is already locked on
        val isHolding = positionCounter > 0
        val (instruction, closeness) = getPositionFeedback(transformedBbox, result, isHolding)

        // Only the final HOLD_STILL branch of getPositionFeedback returns 1.0, so any positioning
        // hint lands here.
        if (closeness < 1.0f) {
            // Tolerate brief misalignment while holding.
            if (consumeGraceFrame()) return

            // Update closeness score
            _closenessScore.value = closeness
            updateState(DetectionState.Detected(closeness))
            _isScanning.value = false
            _currentInstruction.value = instruction
            // Keep history intact during position adjustments so
            // stability checking can begin immediately
            // once document is correctly positioned.
            resetCountersButKeepHistory()
            return
        }

        // Update closeness score
        _closenessScore.value = closeness

        // Well positioned: check that the document is also stable.
        val stability = checkDocumentStability(result, width, height)

        when (stability) {
            is StabilityResult.Unstable -> {
                // While grace remains, drop the unstable sample and keep the hold.
                if (consumeGraceFrame()) {
                    // checkDocumentStability has already appended this frame. Removing it keeps a
                    // shaky sample out of the window that the next frames are compared against.
                    detectionHistory.removeLastOrNull()
                    return
                }
                updateState(DetectionState.Detected(closeness))
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                resetCountersButKeepHistory()
                return
            }

            is StabilityResult.NeedMoreFrames -> {
                // Stay in Aligned state but don't increment counters
                // until enough frames are collected.
                updateState(DetectionState.Aligned)
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                return
            }

            is StabilityResult.Stable -> {
                // Pass through to normal capture logic below
            }
        }

        // Document is well positioned AND stable
        if (stableStartTime == 0L) {
            stableStartTime = System.currentTimeMillis()
            // A fresh stable run must not carry a pause start left over from before it began.
            gracePauseStart = null
        } else {
            // Time spent inside a grace pause doesn't count as stable time
            val pauseStart = gracePauseStart
            if (pauseStart != null) {
                // Shifts the start forward by the length of the grace pause. Example: stable from
                // 1000 ms, pause from 1500 ms, stable again at 1800 ms gives a stableStartTime of
                // 1300 ms, so 500 ms has counted.
                stableStartTime += System.currentTimeMillis() - pauseStart
            }
            gracePauseStart = null
        }
        // A stable frame refills the grace budget
        graceFramesLeft = graceFrameLimit

        // Counts only frames that are both well positioned and stable. Any non-grace miss resets
        // it to 0.
        positionCounter++

        // Track quality on every frame after the first one while locked on
        if (positionCounter > 1) {
            val bitmap = lastBitmap
            if (bitmap != null) {
                // The box is in detector frame coordinates, not view coordinates, because it crops
                // lastBitmap.
                val docRect = Rect(
                    result.originX.toInt(),
                    result.originY.toInt(),
                    (result.originX + result.width).toInt(),
                    (result.originY + result.height).toInt()
                )
                // Clamp to bitmap bounds in case the bbox slightly exceeds the frame
                docRect.left = Math.max(0, docRect.left)
                docRect.top = Math.max(0, docRect.top)
                docRect.right = Math.min(bitmap.width, docRect.right)
                docRect.bottom = Math.min(bitmap.height, docRect.bottom)
                val quality = ImageQualityAnalyzer.analyze(bitmap, docRect)
                if (quality.isGood) {
                    qualityCounter++
                    updateState(DetectionState.Scanning)
                    _isScanning.value = true
                    _currentInstruction.value = InstructionMessage.HOLD_STILL
                } else {
                    // Show the quality problem to the user
                    updateState(DetectionState.Aligned)
                    _isScanning.value = false
                    _currentInstruction.value = quality.issue?.let { if (isBackSide && it == InstructionMessage.PLACE_DOCUMENT) InstructionMessage.PLACE_DOCUMENT_BACK else it } ?: InstructionMessage.HOLD_STILL
                    // A bad-quality frame zeroes qualityCounter, so the required quality count
                    // must be reached after the last bad frame.
                    qualityCounter = 0
                }
            }
        } else {
            updateState(DetectionState.Aligned)
            _currentInstruction.value = InstructionMessage.HOLD_STILL
        }

        // Auto-capture needs the frame count, the quality count and the minimum stable time all
        // together.
        val counterIsEnough = positionCounter >= config.requiredPositionCount &&
                              qualityCounter >= config.requiredQualityCount

        val hasStableLongEnough = hasElapsedMinimumStableTime()

        if (counterIsEnough && hasStableLongEnough) {
            triggerAutoCapture()
        }
    }

    // MARK: - Position Feedback Logic

    /**
     * Get position feedback based on bounding box coordinates.
     *
     * When [isHolding] is true (the user is already locked on), the aspect,
     * size and margin thresholds are relaxed.
     */
    private fun getPositionFeedback(
        transformedRect: RectF,
        result: DocumentDetectionResult,
        isHolding: Boolean
    ): Pair<InstructionMessage, Float> {
        val targetAspectRatio = if (isPassport) passportAspectRatio else idCardAspectRatio
        // A zero height, such as the empty RectF from an unready view, falls back to the
        // detector's own ratio instead of dividing by zero.
        val bboxAspectRatio = if (transformedRect.height() > 0f) {
            transformedRect.width() / transformedRect.height()
        } else {
            result.aspectRatio
        }
        val extraAspectTolerance = if (isPassport) 0.1f else 0f

        val effectiveAspectTolerance = aspectRatioTolerance + extraAspectTolerance +
                (if (isHolding) holdingExtraAspectRatioTolerance else 0f)
        // Deviation is relative to the target ratio. For an ID card with tolerance 0.15, bbox
        // ratios from about 1.35 to 1.82 pass. Holding widens this to 0.20, and a passport adds
        // 0.1 more.
        val aspectRatioDeviation = Math.abs(bboxAspectRatio - targetAspectRatio) / targetAspectRatio
        if (aspectRatioDeviation > effectiveAspectTolerance) {
            return Pair(if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        val guideFrameArea = guideFrame.width() * guideFrame.height()
        // A guide frame that has not been laid out never yields HOLD_STILL.
        if (guideFrameArea <= 0) {
            return Pair(if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        // Apply holding-mode tolerance to the size envelope
        val maxSizeFactor = if (isHolding) holdingMaxSizeRelax else 1f
        val minSizeFactor = if (isHolding) holdingMinSizeRelax else 1f

        val detectedArea = transformedRect.width() * transformedRect.height()

        // Width and height are checked separately against the guide, 5% and 10% over. While
        // holding these become about 15.5% and 21% over. The area check allows 65% of the guide,
        // or 52% while holding.
        val isTooBigByAspect = transformedRect.width() > guideFrame.width() * 1.05f * maxSizeFactor ||
                               transformedRect.height() > guideFrame.height() * 1.10f * maxSizeFactor
        val isTooSmall = detectedArea < guideFrameArea * 0.65f * minSizeFactor

        if (isTooBigByAspect) {
            return Pair(InstructionMessage.MOVE_AWAY, 0f)
        }
        if (isTooSmall) {
            return Pair(InstructionMessage.MOVE_CLOSER, 0f)
        }

        // Margins are looser when the document's bottom edge is above the guide's bottom,
        // and looser again while holding.
        val isAboveGuideBottom = transformedRect.bottom < guideFrame.bottom
        // These margins are fractions of the guide's width or height. While holding they grow by
        // 1.3x, for example a 0.10 side margin becomes 0.13.
        val verticalMargin = if (isAboveGuideBottom) 0.20f else 0.15f
        val sideMargin = if (isAboveGuideBottom) 0.20f else 0.10f

        val marginFactor = if (isHolding) holdingMarginRelax else 1f
        val effVerticalMargin = verticalMargin * marginFactor
        val effSideMargin = sideMargin * marginFactor

        val leftMargin = transformedRect.left - guideFrame.left
        val rightMargin = guideFrame.right - transformedRect.right
        val sideLimit = guideFrame.width() * effSideMargin

        // Only the left and right margins beyond the limit are checked, left first. An edge that
        // overhangs the guide gives a negative margin and never triggers a move.
        if (leftMargin > sideLimit) return Pair(InstructionMessage.MOVE_RIGHT, 0f)
        if (rightMargin > sideLimit) return Pair(InstructionMessage.MOVE_LEFT, 0f)

        val topMarginPixels = transformedRect.top - guideFrame.top
        val bottomMarginPixels = guideFrame.bottom - transformedRect.bottom
        val verticalLimit = guideFrame.height() * effVerticalMargin

        if (topMarginPixels > verticalLimit) return Pair(InstructionMessage.MOVE_DOWN, 0f)
        if (bottomMarginPixels > verticalLimit) return Pair(InstructionMessage.MOVE_UP, 0f)

        return Pair(InstructionMessage.HOLD_STILL, 1.0f)
    }

    // MARK: - Document Stability Check

    /**
     * Check if document bounding box is stable (not shaking/moving).
     */
    private fun checkDocumentStability(
        current: DocumentDetectionResult,
        videoFrameWidth: Float,
        videoFrameHeight: Float
    ): StabilityResult {
        // Add current detection to history
        detectionHistory.add(current)

        // Keep only configured history size
        while (detectionHistory.size > config.stabilityWindowSize) {
            detectionHistory.removeAt(0)
        }

        // Need enough frames to check stability
        if (detectionHistory.size < 3) {
            return StabilityResult.NeedMoreFrames(detectionHistory.size, 3)
        }

        // Use a looser threshold while holding. See [holdingStabilityRelax]
        val relax = if (positionCounter > 0) holdingStabilityRelax else 1f
        val threshold = config.stabilityThreshold * relax

        // Compare the current frame against every earlier frame in the history
        var maxRelativeChange = 0f
        // The current frame is compared against every earlier frame in the window, not just the
        // previous one. This catches slow drift.
        for (i in 0 until detectionHistory.size - 1) {
            val previous = detectionHistory[i]

            // Deltas are fractions of the frame size, so the threshold does not depend on
            // resolution. Example: a 6.4 px shift in a 640 px-wide frame is 0.01.
            val deltaX = kotlin.math.abs(previous.originX - current.originX) / videoFrameWidth
            val deltaY = kotlin.math.abs(previous.originY - current.originY) / videoFrameHeight
            val deltaW = kotlin.math.abs(previous.width - current.width) / videoFrameWidth
            val deltaH = kotlin.math.abs(previous.height - current.height) / videoFrameHeight

            val change = maxOf(deltaX, deltaY, deltaW, deltaH)
            if (change > maxRelativeChange) {
                maxRelativeChange = change
            }

            // Unstable as soon as any element reaches the threshold
            if (deltaX >= threshold || deltaY >= threshold || deltaW >= threshold || deltaH >= threshold) {
                // The reported change is the largest seen up to the failing comparison, not over
                // the whole window.
                return StabilityResult.Unstable(maxRelativeChange)
            }
        }

        return StabilityResult.Stable(maxRelativeChange)
    }

    // MARK: - Coordinate Transformation

    /**
     * Transform bounding box from video frame coordinates to view coordinates,
     * scaled to fill the view and centered.
     */
    private fun transformToViewCoordinates(result: DocumentDetectionResult, videoFrameWidth: Float, videoFrameHeight: Float): RectF {
        // An unsized view or frame gives an empty rect. Positioning then fails through the size
        // check.
        if (viewWidth <= 0 || viewHeight <= 0 || videoFrameWidth <= 0 || videoFrameHeight <= 0) {
            return RectF()
        }

        // The rotation comes from the engine's currentRotation, not the rotationDegrees passed to
        // processFrame. Scale uses max, so the frame fills the view and overflows on one axis.
        // That overflow is split evenly as an offset. Example: a 640x480 frame at 90 degrees
        // becomes 480x640; in a 1080x1920 view, scale = max(2.25, 3.0) = 3.0, offsetX = (1440 -
        // 1080) / 2 = 180 and offsetY = 0.
        val (rotated, w, h) = rotateBoundingBox(result, videoFrameWidth, videoFrameHeight, detector?.currentRotation ?: 0)
        val scale = maxOf(viewWidth / w, viewHeight / h)
        val offsetX = (w * scale - viewWidth) / 2f
        val offsetY = (h * scale - viewHeight) / 2f
        return RectF(
            rotated.originX * scale - offsetX,
            rotated.originY * scale - offsetY,
            (rotated.originX + rotated.width) * scale - offsetX,
            (rotated.originY + rotated.height) * scale - offsetY,
        )
    }

    /**
     * Rotate a bounding box by [rotationDegrees] (90/180/270) and return it with
     * the frame width and height in the rotated orientation.
     */
    private fun rotateBoundingBox(
        result: DocumentDetectionResult,
        videoFrameWidth: Float,
        videoFrameHeight: Float,
        rotationDegrees: Int,
    ): Triple<DocumentDetectionResult, Float, Float> =
        when (rotationDegrees) {
            0 -> Triple(result, videoFrameWidth, videoFrameHeight)
            // A half turn keeps the frame size and mirrors the origin through both axes, so the
            // far corner becomes the new origin.
            180 -> Triple(
                result.copy(
                    originX = videoFrameWidth - result.originX - result.width,
                    originY = videoFrameHeight - result.originY - result.height,
                ),
                videoFrameWidth,
                videoFrameHeight,
            )
            // For a quarter turn, the new left edge is the distance from the old bottom edge.
            // Example: in a 640x480 frame, a box at x=100, y=50, 200x120 maps to x = 480 - 50 -
            // 120 = 310, y = 100, 120x200, in a 480x640 frame.
            90 -> Triple(
                result.copy(
                    originX = videoFrameHeight - result.originY - result.height,
                    originY = result.originX,
                    width = result.height,
                    height = result.width,
                ),
                videoFrameHeight,
                videoFrameWidth,
            )
            // Inverse of the 90-degree case. The new top edge is the distance from the old right
            // edge, measured against the unrotated width.
            270 -> Triple(
                result.copy(
                    originX = result.originY,
                    originY = videoFrameWidth - result.originX - result.width,
                    width = result.height,
                    height = result.width,
                ),
                videoFrameHeight,
                videoFrameWidth,
            )
            else -> Triple(result, videoFrameWidth, videoFrameHeight)
        }

    // MARK: - Auto Capture

    /**
     * Check if document has been stable for minimum required time.
     */
    private fun hasElapsedMinimumStableTime(): Boolean {
        if (stableStartTime == 0L) {
            return false
        }
        // Converts milliseconds to seconds, so config.minimumStableTime is in seconds.
        val stableDuration = (System.currentTimeMillis() - stableStartTime) / 1000.0
        return stableDuration >= config.minimumStableTime
    }

    /**
     * Trigger automatic capture.
     */
    private fun triggerAutoCapture() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Auto-capture triggered!")

        updateState(DetectionState.Captured)
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false

        // The callback runs before the counters reset, while the state is still Captured.
        onAutoCapture?.invoke()
        // The history is cleared too, so the next capture collects its stability frames from
        // scratch.
        resetCounters()
    }

    /**
     * Handle manual capture (fallback when auto-detection is disabled).
     */
    fun handleManualCapture() {
        updateState(DetectionState.Captured)
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false

        resetCounters()
    }

    /**
     * Reset all state and counters.
     */
    fun reset() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        detectionHistory.clear()

        // Without auto-detection, reset reports a recoverable error so the manual path stays in
        // use.
        updateState(if (isAutoDetectionEnabled) DetectionState.Ready else DetectionState.Error(true))
        _closenessScore.value = 0f
        _isScanning.value = false
        _detectedBoundingBoxInViewCoords.value = null
        _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
    }

    // MARK: - Grace Window Helpers

    /**
     * Consume one grace frame. Returns `true` if the caller should interpret
     * this frame as "still holding the document" (grace is active), or `false`
     * when grace does not apply (not holding yet, budget exhausted, …) and the
     * caller should run its normal "lost / not stable" branch.
     *
     * When it returns `true` it also sets `closenessScore = 1f` and
     * `currentInstruction = HOLD_STILL` so the UI stays "on track".
     */
    private fun consumeGraceFrame(): Boolean {
        // Grace needs a prior stable frame (positionCounter > 0) and a refilled budget. Before the
        // first stable frame it always returns false.
        if (positionCounter <= 0 || graceFramesLeft <= 0) return false
        graceFramesLeft--
        // Remember when the grace pause started so `processDetection` can
        // exclude its duration from `stableStartTime`.
        if (gracePauseStart == null) gracePauseStart = System.currentTimeMillis()
        _closenessScore.value = 1f
        _currentInstruction.value = InstructionMessage.HOLD_STILL
        return true
    }

    /**
     * Start of the current grace pause; its duration is excluded from the
     * stable time once a stable detection resumes.
     */
    private var gracePauseStart: Long? = null

    /**
     * Reset position-tracking counters, grace state and stability history.
     */
    private fun resetCounters() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        graceFramesLeft = 0
        gracePauseStart = null
        detectionHistory.clear()
    }

    /**
     * Variant of [resetCounters] that PRESERVES [detectionHistory], so a
     * returning document doesn't have to re-collect stability frames.
     */
    private fun resetCountersButKeepHistory() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        graceFramesLeft = 0
        gracePauseStart = null
    }

    /**
     * Update detection state.
     */
    private fun updateState(newState: DetectionState) {
        _state.value = newState
    }

    /**
     * Clean up resources.
     */
    fun cleanup() {
        // Detach callbacks so the engine no longer calls back into this manager
        detector?.onDetectionResult = null
        // Callbacks are detached before the summary is drained, so no late sample or result
        // reaches this manager during teardown.
        detector?.onInferenceLatencyMs = null

        // Report the inference latency summary collected during the session
        val detectorClassName = detector?.javaClass?.name
        // drain gives null when there is nothing to report, and then no event is sent.
        latencySampler.drain()?.let { summary ->
            EventService.cameraErrorLog(
                error = "DETECTOR_INFERENCE_LATENCY",
                step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                additionalDetails = mapOf(
                    "detector" to "document",
                    "engine_class" to (detectorClassName ?: "unknown"),
                    "p50_ms" to summary.p50Ms,
                    "p95_ms" to summary.p95Ms,
                    "samples" to summary.samples,
                ),
            )
        }

        // The engine is released only after its class name has been read for the event.
        detector?.cleanup()
        detector = null
        lastBitmap = null
        resetCounters()
        isAutoDetectionEnabled = false

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Cleaned up")
    }
}

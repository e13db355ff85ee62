/*
 * Drives automatic face capture. It loads an on-device face detector engine, falling back to one
 * alternative engine and then to one fresh model download, or disables itself so the UI offers
 * manual capture. Camera frames go to the engine through processFrame, and its asynchronous
 * results come back to handleDetectionResult. There, a geometric check picks an instruction and
 * score, and a frame counter with grace frames and a pause-adjusted timer decides when to fire
 * onAutoCapture. initialize must finish before frames are processed, and cleanup detaches the
 * engine and reports the inference latency summary.
 */
package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.ml.DetectorRuntimeUnavailableException
import me.didit.sdk.core.ml.InferenceLatencySampler
import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.FaceInstruction
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Auto-detection state machine
 */
class FaceDetectionManager {

    /**
     * Set only at the end of a successful initialize; while null, processFrame drops frames
     * through the safe call.
     */
    private var detector: FaceDetectorEngine? = null
    /**
     * frameTrigger uses a strict comparison, so a run needs at least 26 consecutive stable HOLD_ON
     * frames.
     */
    private val requiredFrameCount = 25 // ~0.8 seconds at 30fps
    /**
     * Both triggers must hold. At 30 fps the 26th stable frame arrives after about 867 ms, so this
     * duration is usually what decides, and grace pauses do not count toward it.
     */
    private val minAlignmentDurationMs = 1000L

    /**
     * This is the maximum bounding-box change between frames, as a fraction of the frame size, for
     * a frame to count as stable. The tight value applies while no run is active. For example, on
     * a 1000 px wide frame a 25 px shift gives 0.025, which cannot start a run but can continue
     * one.
     */
    private val stabilityThresholdTight = 0.02f
    private val stabilityThresholdLoose = 0.035f

    // Looser "is the face still in the guide?" thresholds used only while an
    // alignment has already been locked in.
    private val holdingAreaRelax = 0.8f
    /**
     * With these values a locked-in face passes with area above 0.072 instead of 0.09, confidence
     * above 0.80 instead of 0.85, and each range bound widened by 0.04.
     */
    private val holdingScoreRelax = 0.05f
    private val holdingRangeRelax = 0.04f

    /**
     * Number of bad frames tolerated during a run. It is refilled to 6 on every stable frame, so
     * six bad frames in a row are absorbed and the seventh resets the run.
     */
    private val graceFrameLimit = 6

    /**
     * Delay before showing manual capture button (milliseconds)
     */
    val manualButtonDelay: Long = 5000L

    /**
     * PLACE_HEAD_PHOTO is set whenever auto-detection ends up disabled, signalling manual capture.
     */
    private val _currentInstruction = MutableStateFlow(FaceInstruction.PLACE_HEAD)
    val currentInstruction: StateFlow<FaceInstruction> = _currentInstruction.asStateFlow()

    /**
     * Takes the values 0, 0.5, 0.85 or 1, depending on the instruction chosen for the latest
     * frame.
     */
    private val _alignmentScore = MutableStateFlow(0f)
    val alignmentScore: StateFlow<Float> = _alignmentScore.asStateFlow()

    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled.asStateFlow()

    /**
     * Stays null when no engine exists for the device; it is set on a failed model download or a
     * failed engine initialization.
     */
    var autoDetectionFailureReason: String? = null
        private set

    /**
     * A value of consecutiveAlignments above zero marks an active run, which switches on the
     * relaxed thresholds and the grace frames.
     */
    private var consecutiveAlignments = 0
    private var consecutiveMoveCloser = 0
    private var consecutiveMisalignments = 0
    private var consecutiveFaceNotFrontal = 0
    /**
     * Wall-clock start of the current run, shifted forward by the length of each grace pause.
     */
    private var alignmentStartTime: Long? = null
    private var graceFramesLeft = 0
    private var gracePauseStart: Long? = null
    /**
     * The last frame's detection, used by stabilityDiff. The PLACE_HEAD family of resets and
     * reset() clear it, but resetCounters does not.
     */
    private var previousDetection: FaceDetectionResult? = null

    /**
     * Invoked once per triggered capture, after the instruction has already become RECOGNISED.
     */
    var onAutoCapture: (() -> Unit)? = null
    var onInstructionChange: ((FaceInstruction) -> Unit)? = null

    private val latencySampler = InferenceLatencySampler()

    /**
     * Apart from coroutine cancellation, every failure is caught below and ends with
     * auto-detection disabled and PLACE_HEAD_PHOTO shown.
     */
    suspend fun initialize(context: Context) {
        _currentInstruction.value = FaceInstruction.PLACE_HEAD
        autoDetectionFailureReason = null
        latencySampler.reset()

        // Build the on-device engine before touching the model: without an engine
        // for this device there is no automatic detection, only manual capture.
        val primary = FaceDetectorEngineLoader.create()
        // Returns without setting autoDetectionFailureReason, so it stays null after the reset
        // above.
        if (primary == null) {
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
            return
        }

        try {
            // 1. Ensure the face model is present
            val modelFile = withContext(Dispatchers.IO) {
                ModelDownloader.ensureFaceModelAvailable(context)
            }
            if (modelFile == null) {
                if (SdkLogger.isEnabled)
                    Log.e("DiditSDK", "[FaceDetectionManager] Failed to download face model")
                autoDetectionFailureReason = "Face detection model download failed"
                _isAutoDetectionEnabled.value = false
                _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
                return
            }

            // 2. Try the primary engine and, if it fails, step down once to the
            //    next engine the loader offers.
            var engine = primary
            // A null result means the engine initialized.
            var failure = tryInitialize(engine, modelFile, context)

            // Read before engine can be replaced, so the log names the candidate that failed.
            val candidateClass = engine.javaClass.name
            // The loader is asked for a fallback only after a failure. A null fallback is logged
            // as "manual_capture".
            val fallback = failure?.let { FaceDetectorEngineLoader.createAfter(engine) }

            // Record the failed candidate and which engine (if any) comes next.
            if (failure != null) {
                EventService.cameraErrorLog(
                    error = "DETECTOR_ENGINE_CANDIDATE_INIT_FAILED",
                    step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                    component = SessionEventComponent.FACE_CAMERA,
                    errorDetails = failure.message,
                    additionalDetails = mapOf(
                        "candidate_class" to candidateClass,
                        "fallback_class" to (fallback?.javaClass?.name ?: "manual_capture")
                    )
                )
            }

            if (fallback != null) {
                // The !! holds because fallback is non-null only when failure was set.
                val reason = failure!!.message
                if (SdkLogger.isEnabled)
                    Log.w("DiditSDK", "[FaceDetectionManager] ${engine.javaClass.simpleName} init failed ($reason); trying ${fallback.javaClass.simpleName}")
                // The failed engine is released before switching, so only one engine is held at a
                // time.
                engine.cleanup()
                engine = fallback
                failure = tryInitialize(engine, modelFile, context)
            }

            // At this point failure belongs to the last engine tried, which is the fallback when
            // one existed.
            if (failure != null) {
                // A missing detector runtime is not fixed by a fresh model.
                if (failure is DetectorRuntimeUnavailableException) {
                    engine.cleanup()
                    throw failure
                }
                // Otherwise re-download the model once and retry the current engine.
                if (SdkLogger.isEnabled)
                    Log.w("DiditSDK", "[FaceDetectionManager] Detector init failed on every engine (${failure.message}); re-downloading the model once")
                val retrySource = withContext(Dispatchers.IO) {
                    // This second download call, with true, is the single model retry. The engine
                    // kept from the steps above is reused.
                    ModelDownloader.ensureFaceModelAvailable(context, true)
                }
                // Rethrowing here, and at the other throws below, goes to the catch at the end,
                // which disables auto-detection.
                if (retrySource == null) {
                    engine.cleanup()
                    throw failure
                }
                val retryFailure = tryInitialize(engine, retrySource, context)
                if (retryFailure != null) {
                    engine.cleanup()
                    throw retryFailure
                }
            }

            // Results are wired only once initialization has succeeded, so a half-initialized
            // engine never drives the state machine.
            engine.onDetectionResult = { detection, videoWidth, videoHeight ->
                handleDetectionResult(detection, videoWidth, videoHeight)
            }

            // Inference latencies feed the summary reported on cleanup.
            engine.onInferenceLatencyMs = latencySampler::record

            // The engine is published before the flag is enabled, so processFrame never sees the
            // flag on while detector is still null.
            detector = engine
            _isAutoDetectionEnabled.value = true
            if (SdkLogger.isEnabled)
                Log.i("DiditSDK", "[FaceDetectionManager] Initialized successfully, auto-detection enabled")

            // Record which engine this device actually runs.
            EventService.cameraErrorLog(
                error = "DETECTOR_ENGINE_SELECTED",
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                additionalDetails = mapOf(
                    "detector" to "face",
                    "engine_class" to engine.javaClass.name
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into the manual-capture
            // fallback.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled)
                Log.e("DiditSDK", "[FaceDetectionManager] Initialization failed: ${e.message}")
            // Falls back to the exception's class name when it has no message.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
        }
    }

    /** Initializes [engine] on the IO dispatcher. Null on success, the failure
     *  otherwise; only cancellation is rethrown. */
    private suspend fun tryInitialize(
        engine: FaceDetectorEngine,
        modelFile: File,
        context: Context,
    ): Exception? = try {
        // Reaching null means initialize returned normally.
        withContext(Dispatchers.IO) { engine.initialize(modelFile, context) }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e
    }

    /**
     * Returns at once; the outcome arrives later through onDetectionResult, which calls
     * handleDetectionResult.
     */
    fun processFrame(
        bitmap: Bitmap,
        timestampMs: Long,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int = 0
    ) {
        if (!_isAutoDetectionEnabled.value) return
        detector?.detectAsync(bitmap, timestampMs, videoWidth, videoHeight, rotationDegrees)
    }

    internal fun handleDetectionResult(detection: FaceDetectionResult?, videoWidth: Float, videoHeight: Float) {
        // The geometric feedback is only a proposal; updateCounters may replace it with HOLD_ON
        // during grace or with RECOGNISED on capture.
        val feedback = getDetectionFeedback(detection, videoWidth, videoHeight, alreadyAligned = consecutiveAlignments > 0)
        val (instruction, alignment) = updateCounters(feedback, detection, videoWidth, videoHeight)

        _alignmentScore.value = alignment
        // onInstructionChange fires only when the instruction differs from the current one.
        if (_currentInstruction.value != instruction) {
            _currentInstruction.value = instruction
            onInstructionChange?.invoke(instruction)
        }
    }

    private fun getDetectionFeedback(
        detection: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float,
        alreadyAligned: Boolean
    ): Pair<FaceInstruction, Float> {
        // A missing or unusable face gives PLACE_HEAD with a score of 0, and updateCounters treats
        // it as a misalignment.
        if (detection == null) return Pair(FaceInstruction.PLACE_HEAD, 0f)
        if (detection.isInvalidForCapture(videoWidth, videoHeight)) {
            return Pair(FaceInstruction.PLACE_HEAD, 0f)
        }

        val (normalizedX, normalizedY) = detection.normalizedCenter(videoWidth, videoHeight)
        val areaPercentage = detection.areaPercentage(videoWidth, videoHeight)
        val areaFactor = if (alreadyAligned) holdingAreaRelax else 1f
        val confidenceRelax = if (alreadyAligned) holdingScoreRelax else 0f
        val rangeRelax = if (alreadyAligned) holdingRangeRelax else 0f

        // The bounds are strict. During a run the centre may sit up to 0.04 outside the FaceRange
        // limits on each side.
        val withinTargetRange = normalizedX > (FaceRange.xMin - rangeRelax) &&
                normalizedX < (FaceRange.xMax + rangeRelax) &&
                normalizedY > (FaceRange.yMin - rangeRelax) &&
                normalizedY < (FaceRange.yMax + rangeRelax)

        // For example, an area of 0.08 first gives MOVE_CLOSER because it is below 0.09, but once
        // a run is active it passes against 0.072.
        val isCloseEnough = areaPercentage > (areaFactor * 0.09f) &&
                detection.confidence > (0.85f - confidenceRelax)

        // The checks run in priority order: position first, then size and confidence, then pose,
        // so a badly placed face never reaches the frontal check.
        return when {
            !withinTargetRange -> Pair(FaceInstruction.PLACE_HEAD, 0f)
            !isCloseEnough -> Pair(FaceInstruction.MOVE_CLOSER, 0.85f)
            !isFaceFrontal(detection.keypoints) -> Pair(FaceInstruction.FACE_CAMERA, 0.5f)
            else -> Pair(FaceInstruction.HOLD_ON, 1f)
        }
    }

    /**
     * Check if the face is roughly frontal using eye/nose keypoint positions.
     */
    private fun isFaceFrontal(keypoints: List<FaceKeypoint>): Boolean {
        // Keypoints are read by index as right eye, left eye and nose.
        if (keypoints.size < 3) return true // not enough keypoints to judge
        val rightEye = keypoints[0]
        val leftEye = keypoints[1]
        val nose = keypoints[2]

        val eyeMidX = (rightEye.x + leftEye.x) / 2f
        val eyeDistance = Math.abs(leftEye.x - rightEye.x)

        // Guard against zero/near-zero eye distance (face too small or occluded)
        if (eyeDistance < 0.01f) return true

        // Symmetry check: nose should be roughly centered between eyes
        val noseOffset = Math.abs(nose.x - eyeMidX)
        // For example, eyes at x 0.40 and 0.60 give a midpoint of 0.50 and a distance of 0.20. A
        // nose at 0.56 gives 0.06 / 0.20 = 0.3, which is at least 0.25, so the face is not
        // frontal.
        val symmetryRatio = noseOffset / eyeDistance
        val laterallyFrontal = symmetryRatio < 0.25f

        // Roll check: eyes should be roughly level
        val eyeYDiff = Math.abs(rightEye.y - leftEye.y)
        // For example, an eye height difference of 0.05 over a distance of 0.20 gives 0.25, below
        // 0.3, which passes.
        val verticalRatio = eyeYDiff / eyeDistance
        val verticallyFrontal = verticalRatio < 0.3f

        return laterallyFrontal && verticallyFrontal
    }

    private fun updateCounters(
        feedback: Pair<FaceInstruction, Float>,
        detection: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ): Pair<FaceInstruction, Float> {
        val (instruction, _) = feedback

        return when (instruction) {
            FaceInstruction.HOLD_ON -> {

                // Stability is measured against the previous frame's detection
                val diff = stabilityDiff(detection, videoWidth, videoHeight)
                // Stored before the threshold check, so the next frame is always compared against
                // this one.
                previousDetection = detection

                // The loose threshold applies only after at least one stable frame, which lets a
                // run begin only from a steady face.
                val threshold = if (consecutiveAlignments > 0) stabilityThresholdLoose else stabilityThresholdTight

                // An unstable frame uses a grace frame during a run; with no run active it resets
                // all counters.
                if (diff == null || diff >= threshold) {
                    holdProgressOrReset(feedback) { resetCounters() }
                } else {
                    graceFramesLeft = graceFrameLimit
                    consecutiveAlignments++
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveFaceNotFrontal = 0

                    // Start or resume alignment timer
                    if (alignmentStartTime == null) {
                        alignmentStartTime = System.currentTimeMillis()
                        gracePauseStart = null
                    } else {
                        val pauseStart = gracePauseStart
                        if (pauseStart != null) {
                            // Shift start time forward to exclude grace period duration
                            alignmentStartTime = alignmentStartTime?.plus(System.currentTimeMillis() - pauseStart)
                            gracePauseStart = null
                        }
                    }

                    // Check triggers
                    val frameTrigger = consecutiveAlignments > requiredFrameCount
                    val duration = alignmentStartTime?.let { System.currentTimeMillis() - it } ?: 0L
                    val timeTrigger = duration >= minAlignmentDurationMs

                    // For example, at 30 fps the frame count is met near 867 ms, but capture waits
                    // for the first stable frame at or after 1000 ms.
                    if (frameTrigger && timeTrigger) {
                        triggerAutoCapture()
                        // triggerAutoCapture has already set RECOGNISED and called
                        // onInstructionChange, so handleDetectionResult sees no change and does
                        // not call it again.
                        return Pair(FaceInstruction.RECOGNISED, 1f)
                    }

                    feedback
                }
            }

            FaceInstruction.MOVE_CLOSER -> {
                // The box is kept so that if the next frame is HOLD_ON, its stability can be
                // measured against this one.
                previousDetection = detection
                holdProgressOrReset(feedback) {
                    consecutiveAlignments = 0
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser++
                    consecutiveFaceNotFrontal = 0
                    alignmentStartTime = null
                }
            }

            FaceInstruction.FACE_CAMERA -> {
                previousDetection = detection
                holdProgressOrReset(feedback) {
                    consecutiveAlignments = 0
                    consecutiveMisalignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveFaceNotFrontal++
                    alignmentStartTime = null
                }
            }

            else -> {
                // PLACE_HEAD, PLACE_HEAD_PHOTO, RECOGNISED
                holdProgressOrReset(feedback) {
                    consecutiveAlignments = 0
                    consecutiveMoveCloser = 0
                    consecutiveMisalignments++
                    consecutiveFaceNotFrontal = 0
                    alignmentStartTime = null
                    // previousDetection is cleared only on a real reset; during grace frames it
                    // keeps the last box.
                    previousDetection = null
                }
            }
        }
    }

    /**
     * During an active run with grace left, a bad frame is reported as HOLD_ON with a score of 1,
     * and the pause clock starts at the first such frame. Otherwise the grace budget is refilled
     * and the caller's reset runs.
     */
    private fun holdProgressOrReset(
        feedback: Pair<FaceInstruction, Float>,
        onReset: () -> Unit
    ): Pair<FaceInstruction, Float> {
        if (consecutiveAlignments > 0 && graceFramesLeft > 0) {
            graceFramesLeft--
            if (gracePauseStart == null) {
                gracePauseStart = System.currentTimeMillis()
            }
            return Pair(FaceInstruction.HOLD_ON, 1f)
        }

        // The budget is refilled even when no run exists. resetCounters, when it is the onReset,
        // then sets it back to 0.
        graceFramesLeft = graceFrameLimit
        gracePauseStart = null
        onReset()
        return feedback
    }

    private fun stabilityDiff(
        current: FaceDetectionResult?,
        videoWidth: Float,
        videoHeight: Float
    ): Float? {
        val prev = previousDetection ?: return null
        val curr = current ?: return null
        // Non-positive frame sizes would divide by zero, so they count as no measurement.
        if (videoWidth <= 0f || videoHeight <= 0f) return null

        val prevBox = prev.boundingBox
        val currBox = curr.boundingBox
        val xDiff = Math.abs(prevBox.left - currBox.left) / videoWidth
        val yDiff = Math.abs(prevBox.top - currBox.top) / videoHeight
        val wDiff = Math.abs(prevBox.width() - currBox.width()) / videoWidth
        val hDiff = Math.abs(prevBox.height() - currBox.height()) / videoHeight

        // The largest component decides. For example, on a 1000x1000 frame, shifts of 10 px in
        // left and 30 px in height give max(0.01, 0.03) = 0.03.
        return maxOf(xDiff, yDiff, wDiff, hDiff)
    }

    private fun triggerAutoCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        onInstructionChange?.invoke(FaceInstruction.RECOGNISED)
        onAutoCapture?.invoke()
        // previousDetection survives this reset, so the next HOLD_ON frame can be measured for
        // stability straight away.
        resetCounters()
    }

    /**
     * Unlike auto capture, this invokes neither onInstructionChange nor onAutoCapture.
     */
    fun handleManualCapture() {
        _currentInstruction.value = FaceInstruction.RECOGNISED
        resetCounters()
    }

    private fun resetCounters() {
        consecutiveAlignments = 0
        consecutiveMoveCloser = 0
        consecutiveMisalignments = 0
        consecutiveFaceNotFrontal = 0
        alignmentStartTime = null
        graceFramesLeft = 0
        gracePauseStart = null
    }

    fun reset() {
        // The starting prompt matches the mode: auto-detection gets PLACE_HEAD, manual capture
        // gets PLACE_HEAD_PHOTO.
        _currentInstruction.value = if (_isAutoDetectionEnabled.value) {
            FaceInstruction.PLACE_HEAD
        } else {
            FaceInstruction.PLACE_HEAD_PHOTO
        }
        _alignmentScore.value = 0f
        resetCounters()
        previousDetection = null
    }

    fun cleanup() {
        // Callbacks are detached first so that late results or latency samples cannot reach this
        // manager during teardown.
        detector?.onDetectionResult = null
        detector?.onInferenceLatencyMs = null
        // Read the engine class before the engine is cleaned up.
        val engineClass = detector?.javaClass?.name
        // The event is sent only when drain yields a summary.
        latencySampler.drain()?.let { summary ->
            EventService.cameraErrorLog(
                error = "DETECTOR_INFERENCE_LATENCY",
                step = SessionEventStep.FACE_PASSIVE_LIVENESS,
                component = SessionEventComponent.FACE_CAMERA,
                additionalDetails = mapOf(
                    "detector" to "face",
                    "engine_class" to (engineClass ?: "unknown"),
                    "p50_ms" to summary.p50Ms,
                    "p95_ms" to summary.p95Ms,
                    "samples" to summary.samples
                )
            )
        }
        detector?.cleanup()
        // Cleared so that later processFrame calls do nothing, even if the enabled flag is still
        // true.
        detector = null
    }
}

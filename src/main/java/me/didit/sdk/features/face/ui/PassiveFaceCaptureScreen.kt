/*
 * Runs the selfie capture for passive liveness. The screen composable lists the cameras, prefers a
 * front one, and builds a new CameraManager whenever the selected camera id changes. It keeps the
 * latest manager so it can be released when the screen leaves. The overlay's capture button calls
 * capturePhoto, which waits for a photo, finishes the video segments as file paths and hands both
 * to the FaceCoordinator, whose upload runs in a separate coroutine. switchCamera resets the
 * capture state before changing the selection, and each cameraRestartSignal increment rebuilds the
 * preview on the same camera.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.components.FaceFrameOverlay
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Passive liveness capture: the selfie camera's preview under the face oval, the detector's
 * instruction, auto-capture once the face holds still in the oval (a capture button after
 * [MANUAL_BUTTON_DELAY_MS], or at once without a detector), then the photo and the recorded video
 * uploaded, with the upload's status over the screen.
 */
@Composable
fun PassiveFaceCaptureScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val cameraOptions = remember { mutableStateOf<List<CameraOption>>(emptyList()) }
    val selectedCamera = remember { mutableStateOf<CameraOption?>(null) }
    val hasEnumerated = remember { mutableStateOf(false) }
    val selected = selectedCamera.value
    // Keyed on the camera id, so a new selection builds a new manager. Until the camera list
    // selects one, the default front selector is used.
    val cameraManager = remember(selected?.id) {
        if (selected != null) CameraManager(context, selected.selector, selected.isFront)
        else CameraManager(context, CameraSelector.DEFAULT_FRONT_CAMERA)
    }
    // The dispose callback is registered once. Reading through this updated state makes it stop
    // the manager current at disposal rather than the first one.
    val latestCameraManager = rememberUpdatedState(cameraManager)
    val detectionManager = remember { FaceDetectionManager() }
    val videoRecorder = remember { VideoSegmentRecorder(context, "face") }
    val isCapturing = remember { mutableStateOf(false) }
    val showManualButton = remember { mutableStateOf(false) }
    val showCameraMenu = remember { mutableStateOf(false) }
    val cameraRestartSignal = remember { mutableIntStateOf(0) }
    // switchCamera sets this back to 0 for the new camera.
    val cameraRecoveryAttempts = remember { mutableIntStateOf(0) }
    val hasReportedCameraRecovery = remember { mutableStateOf(false) }
    val instruction by detectionManager.currentInstruction.collectAsState()
    val isCameraReady by cameraManager.isInitialized.collectAsState()
    val uploadState by coordinator.uploadManager.state.collectAsState()
    // Checked on every composition; this screen never asks for the permission itself.
    val hasPermission = CameraManager.isAuthorized(context)
    // Built again on every recomposition from the current cameraManager and states.
    val autoCapture = StartCaptureAction(
        scope, cameraManager, videoRecorder, detectionManager, coordinator, context,
        isCapturing, showManualButton, cameraRestartSignal,
    )

    // The list of cameras is made once. hasEnumerated becomes true even when no preferred camera
    // is found, so the binding decision can go ahead.
    LaunchedEffect(Unit) {
        val options = CameraManager.availableCameraOptions(context)
        cameraOptions.value = options
        selectedCamera.value = CameraManager.selectPreferredCameraOption(options, prefersFront = true)
        hasEnumerated.value = true
    }
    // Keyed on the action itself, so the detector gets a new callback whenever the newly built
    // action is not equal to the previous one.
    LaunchedEffect(autoCapture) { detectionManager.onAutoCapture = autoCapture }
    LaunchedEffect(detectionManager) {
        detectionManager.initialize(context)
        // When auto-detection is off after initialize, the button shows at once instead of after
        // the delay.
        if (!detectionManager.isAutoDetectionEnabled.value) showManualButton.value = true
    }
    // Restarts the 5000 ms timer on each camera restart and each camera change. If a capture is
    // running when the timer ends, the button stays hidden.
    LaunchedEffect(cameraRestartSignal.intValue, selected?.id) {
        delay(MANUAL_BUTTON_DELAY_MS)
        if (!isCapturing.value) showManualButton.value = true
    }
    // Each new manager has its own readiness flow, so recording starts again once a switched or
    // restarted camera is ready.
    LaunchedEffect(isCameraReady) { if (isCameraReady) videoRecorder.start() }
    DisposableEffect(Unit) {
        onDispose { CaptureSessionDisposer(latestCameraManager.value, videoRecorder, detectionManager).dispose() }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        val canBind = CameraManager.canBindCameraPreview(hasPermission, selected, hasEnumerated.value)
        if (canBind) {
            // A new camera or a restart discards the old preview, so the factory binds a fresh
            // session.
            key(selected?.id, cameraRestartSignal.intValue) {
                AndroidView(
                    factory = { viewContext ->
                        PreviewView(viewContext).also { preview ->
                            cameraManager.frameHandler = FrameProcessor(videoRecorder, detectionManager)
                            cameraManager.isFrameProcessingEnabled = true
                            cameraManager.setupAndStartSession(lifecycleOwner, preview, CameraErrorLogger())
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        FaceFrameOverlay(
            instruction = stringResource(instruction.stringRes),
            framingState = instruction.framingState,
            isSuccess = uploadState is FaceUploadState.Success,
            showCameraButton = showManualButton.value,
            cameraSwitchContent = if (cameraOptions.value.size > 1) {
                {
                    Box {
                        IconButton(onClick = OpenCameraMenu(showCameraMenu), content = ComposableSingletonsPassiveFaceCaptureScreenKt.cameraSwitchIcon)
                        DropdownMenu(
                            expanded = showCameraMenu.value,
                            onDismissRequest = CloseCameraMenu(showCameraMenu),
                            content = DropdownCameraOptions(
                                cameraOptions, selectedCamera, showCameraMenu, cameraManager, videoRecorder,
                                detectionManager, coordinator, cameraRecoveryAttempts, hasReportedCameraRecovery,
                                isCapturing, showManualButton,
                            ),
                        )
                    }
                }
            } else null,
            onCapture = {
                scope.launch {
                    // Passes the value of isCapturing at the moment of the tap. The guard in
                    // capturePhoto checks that value, while the setter writes to the live state.
                    capturePhoto(
                        false, isCapturing.value, CapturingSetter(isCapturing), ManualButtonSetter(showManualButton),
                        cameraManager, videoRecorder, detectionManager, coordinator, scope, context,
                        CameraRestartTrigger(cameraRestartSignal),
                    )
                }
            },
        )
        IconButton(
            onClick = coordinator::goBack,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(DiditDimensions.spacingSM),
            content = ComposableSingletonsPassiveFaceCaptureScreenKt.backArrowIcon,
        )
        // Dismissing resets the upload, drops the captured data and the detector, then restarts
        // the camera for a new attempt.
        FaceUploadStatusSheet(
            state = uploadState,
            onRetry = { scope.launch { coordinator.uploadManager.retry() } },
            onContinue = coordinator::handleUploadSuccess,
            onAdvanced = coordinator::handleUploadContinue,
            onDismiss = {
                coordinator.uploadManager.reset()
                coordinator.clearCapturedData()
                detectionManager.reset()
                CameraRestartTrigger(cameraRestartSignal)()
            },
        )
    }
}

/**
 * Takes the selfie (the detector's auto-capture or the button's): the photo, the video recorded
 * until then, and their upload. A photo that fails shows the button again and restarts the camera.
 */
internal suspend fun capturePhoto(
    isAuto: Boolean,
    isCapturing: Boolean,
    setIsCapturing: (Boolean) -> Unit,
    setShowManualButton: (Boolean) -> Unit,
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    scope: CoroutineScope,
    context: Context,
    restartCamera: () -> Unit,
) {
    // Returns when the caller's value shows a capture already running.
    if (isCapturing) return
    setIsCapturing(true)
    // Hides the button so it cannot be tapped again while the photo is taken.
    setShowManualButton(false)
    if (!isAuto) detectionManager.handleManualCapture()
    // Suspends until the camera's callback arrives. If the coroutine was cancelled meanwhile, the
    // result is dropped, and the crop rect is not used.
    val photo = suspendCancellableCoroutine { continuation ->
        cameraManager.capturePhoto { bitmap, _ -> if (continuation.isActive) continuation.resume(bitmap) }
    }
    // A missing photo is logged with whether it was auto, then the button comes back. The detector
    // resets and the camera restarts, so the next attempt gets a fresh session.
    if (photo == null) {
        EventService.cameraErrorLog(
            "PHOTO_CAPTURE_FAILED", SessionEventStep.FACE_PASSIVE_LIVENESS, SessionEventComponent.FACE_CAMERA,
            "no image delivered", mapOf("is_auto" to isAuto, "package" to context.packageName),
        )
        setIsCapturing(false)
        setShowManualButton(true)
        detectionManager.reset()
        restartCamera()
        return
    }
    // The coordinator gets the segment file paths, not their bytes.
    val segments = withContext(Dispatchers.IO) { videoRecorder.finish().map { it.absolutePath } }
    coordinator.didCaptureFace(photo)
    coordinator.setVideoSegments(segments)
    // The upload runs in a new coroutine, so capturePhoto returns right after the hand-off.
    // isCapturing stays true until uploadCapturedPhoto returns.
    scope.launch {
        uploadCapturedPhoto(coordinator, photo, segments, isAuto)
        setIsCapturing(false)
    }
}

/**
 * Moves the capture to [option]: the current camera stops, detection and the capture state start
 * over, and the preview rebinds to the new camera (the screen keys its camera on the selection).
 */
internal fun switchCamera(
    cameraManager: CameraManager,
    videoRecorder: VideoSegmentRecorder,
    detectionManager: FaceDetectionManager,
    coordinator: FaceCoordinator,
    selectedCamera: MutableState<CameraOption?>,
    cameraRecoveryAttempts: MutableIntState,
    hasReportedCameraRecovery: MutableState<Boolean>,
    isCapturing: MutableState<Boolean>,
    showManualButton: MutableState<Boolean>,
    option: CameraOption,
) {
    // Choosing the camera already in use does nothing.
    if (option.id == selectedCamera.value?.id) return
    // The session stops before the video is finished. The segments finish returns are not used
    // here.
    cameraManager.stopSession()
    videoRecorder.finish()
    detectionManager.reset()
    coordinator.clearCapturedData()
    cameraRecoveryAttempts.intValue = 0
    hasReportedCameraRecovery.value = false
    isCapturing.value = false
    showManualButton.value = false
    // Set last, after every reset. The new selection's id is what makes the screen build a new
    // CameraManager and rebind the preview.
    selectedCamera.value = option
}

/**
 * Delay before the manual capture button appears, counted again after each restart or camera
 * change.
 */
private const val MANUAL_BUTTON_DELAY_MS = 5_000L

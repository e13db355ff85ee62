/*
 * Hosts the camera capture of one document side in Compose. The screen composable owns the camera,
 * detector, video recorder and zoom controller for as long as it stays in composition. The
 * detector's auto-capture callback calls triggerCapture directly, and the manual button gets a
 * CaptureTriggerAction built from the same states. triggerCapture guards on isCapturing, takes the
 * photo through CameraManager, finishes the video segments off the main thread, then crops,
 * encodes, logs and hands on a CapturedDocument. Bumping cameraRestartKey rebuilds the preview and
 * reruns the effects keyed on it, which start the video and the manual-button timer.
 */
package me.didit.sdk.features.document.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.captureWithRetries
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.CameraZoomController
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.camera.ZoomSnapshotOverlay
import me.didit.sdk.features.document.components.DocumentGuideOverlay
import me.didit.sdk.features.document.components.DocumentUploadStatusSheet
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/**
 * Camera scan of one side of a document: the back camera's preview under the guide frame, the
 * detector's instruction, auto-capture once the document holds still in the frame (a capture
 * button after [DocumentDetectionManager.manualButtonDelay], or at once without a detector), and
 * the capture handed on for review with the video recorded meanwhile. The front side first takes
 * a still with the front camera, sent with the capture.
 */
@Composable
fun DocumentCaptureScreen(
    side: DocumentCaptureSide,
    country: Country?,
    documentType: DocumentType?,
    uploadManager: DocumentUploadManager,
    canUpload: Boolean,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onUpload: () -> Unit,
    onCaptureForReview: (CapturedDocument) -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onCompleteWithStep: (SessionCurrentStep) -> Unit,
    onRetake: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered once per entry into composition. The same instance goes to
    // DocumentCaptureDisposable, which releases it when the screen leaves.
    val cameraManager = remember { CameraManager(context) }
    // The passport and back-side flags are set only when the detector is first remembered. The
    // remember call has no keys, so a later change of documentType or side does not reach this
    // detector.
    val detectionManager = remember {
        DocumentDetectionManager().apply {
            isPassport = documentType == DocumentType.PASSPORT
            isBackSide = side == DocumentCaptureSide.BACK
        }
    }
    val videoRecorder = remember { VideoSegmentRecorder(context, "document") }
    // Shares the screen's cameraManager and coroutine scope, so zoom changes act on the session
    // this screen binds.
    val zoomController = remember { CameraZoomController(context, cameraManager, scope) }
    val isCapturing = remember { mutableStateOf(false) }
    val capturedImage = remember { mutableStateOf<Bitmap?>(null) }
    val showManualButton = remember { mutableStateOf(false) }
    // Counts captures in a row whose video came back empty. triggerCapture sets it to 0 on any
    // non-empty capture and restarts the camera once it reaches MAX_EMPTY_SEGMENT_CAPTURES.
    val consecutiveEmptySegmentCaptures = remember { mutableIntStateOf(0) }
    // Each increment forces a new PreviewView and camera session. It keys the AndroidView, the
    // video-start effect and the manual-button timer.
    val cameraRestartKey = remember { mutableIntStateOf(0) }
    // Filled by the front-still effect below. It stays null on the back side or when that still
    // returned no bitmap, and it goes into the CapturedDocument as it is.
    val frontCameraImage = remember { mutableStateOf<Bitmap?>(null) }
    // Read once at first composition; afterwards only the permission launcher's result changes it.
    val hasPermission = remember { mutableStateOf(CameraManager.isAuthorized(context)) }
    // The front still is taken before the back camera opens; the back side needs none.
    val isFrontStillDone = remember { mutableStateOf(side == DocumentCaptureSide.BACK) }
    // Kept as a State object rather than a delegated value so startVideoAfterDelay can read its
    // latest value while it waits.
    val isCameraReady = cameraManager.isInitialized.collectAsState()
    val detectionState by detectionManager.state.collectAsState()
    val instruction by detectionManager.currentInstruction.collectAsState()
    val closeness by detectionManager.closenessScore.collectAsState()
    val isScanning by detectionManager.isScanning.collectAsState()
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    val eventStep = if (side == DocumentCaptureSide.FRONT) SessionEventStep.DOCUMENT_CAPTURE_FRONT else SessionEventStep.DOCUMENT_CAPTURE_BACK
    // Built again on every recomposition from the same states the auto-capture path uses. It
    // serves as the manual button's click handler.
    val capture = CaptureTriggerAction(
        cameraManager, detectionManager, videoRecorder, eventStep, side, isCapturing, capturedImage,
        consecutiveEmptySegmentCaptures, cameraRestartKey, onCaptureForReview, documentType, country, scope,
        frontCameraImage, uploadManager,
    )

    // A denial leaves hasPermission false, so the preview is never bound and only the overlays
    // show.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission.value = granted
    }
    // Asks at most once per entry into composition, and only if the permission is missing at that
    // moment.
    LaunchedEffect(Unit) {
        if (!hasPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Keyed on hasPermission, so the front still is taken as soon as the permission arrives. It
    // runs at most once, because isFrontStillDone becomes true afterwards even when no bitmap came
    // back.
    LaunchedEffect(hasPermission.value) {
        if (hasPermission.value && !isFrontStillDone.value) {
            frontCameraImage.value = captureWithRetries(context).bitmap
            isFrontStillDone.value = true
        }
    }
    // Keyed on the remembered detector, so it runs once. The callback keeps the eventStep, side
    // and lambdas seen at that first composition.
    LaunchedEffect(detectionManager) {
        // Auto-capture goes the same way as the button, marked as not manual.
        detectionManager.onAutoCapture = {
            triggerCapture(
                cameraManager, detectionManager, videoRecorder, eventStep, side, isCapturing, capturedImage,
                consecutiveEmptySegmentCaptures, cameraRestartKey, onCaptureForReview, documentType, country, scope,
                frontCameraImage, uploadManager, isManual = false,
            )
        }
        // The callback is assigned before initialize, so it is in place from the detector's first
        // result. The state is read once right after initialize, and an Error at that point shows
        // the manual button at once instead of after the delay.
        detectionManager.initialize(context)
        // Without a detector the capture is manual from the start.
        if (detectionManager.state.value is DetectionState.Error) showManualButton.value = true
    }
    // Reruns on every camera restart and whenever readiness changes.
    LaunchedEffect(cameraRestartKey.intValue, isCameraReady.value) {
        startVideoAfterDelay(videoRecorder, isCameraReady, isCapturing)
    }
    // Every camera restart starts a fresh manual-button timer.
    LaunchedEffect(cameraRestartKey.intValue) {
        showManualButtonAfterDelay(detectionManager, isCapturing, capturedImage, showManualButton)
    }
    // Zoom levels are read again whenever the camera's readiness changes, so they come from the
    // session that is actually bound.
    LaunchedEffect(isCameraReady.value) { zoomController.syncFromCamera() }
    DisposableEffect(Unit) { DocumentCaptureDisposable(videoRecorder, detectionManager, cameraManager) }

    // The detection places the document against the preview's size and the overlay's guide frame.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Black).onSizeChanged {
            // The detector relates the document's position to the preview's pixel size, which is
            // updated on every layout size change.
            detectionManager.viewWidth = it.width.toFloat()
            detectionManager.viewHeight = it.height.toFloat()
        },
    ) {
        // The preview binds only after permission is granted and the front still is done. The
        // front camera therefore finishes before the back camera's session starts.
        if (hasPermission.value && isFrontStillDone.value) {
            // A new key value throws away the old AndroidView, so the factory runs again and opens
            // a new session.
            androidx.compose.runtime.key(cameraRestartKey.intValue) {
                AndroidView(
                    factory = { viewContext ->
                        PreviewView(viewContext).also { preview ->
                            cameraManager.frameHandler = DocumentFrameProcessor(detectionManager, videoRecorder)
                            // The frame handler and frame processing are set before the session
                            // starts, so the first frames already reach the detector and the
                            // recorder.
                            cameraManager.isFrameProcessingEnabled = true
                            // A camera error is logged with this side's event step and opens the
                            // manual button, since auto-capture can no longer be relied on.
                            cameraManager.setupAndStartSession(lifecycleOwner, preview) { error ->
                                EventService.cameraErrorLog(
                                    "UNEXPECTED_CAMERA_ERROR", eventStep, SessionEventComponent.DOCUMENT_CAMERA,
                                    error.message ?: error.javaClass.simpleName,
                                )
                                showManualButton.value = true
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            ZoomSnapshotOverlay(snapshot = zoomController.zoomSnapshot)
        }
        // The overlay reports its guide rectangle back to the detector. Auto-detection is shown as
        // off only when the detector is in its Error state.
        DocumentGuideOverlay(
            isPassport = documentType == DocumentType.PASSPORT,
            isBackSide = side == DocumentCaptureSide.BACK,
            isCameraReady = isCameraReady.value,
            detectionState = detectionState,
            closenessScore = closeness,
            isScanning = isScanning,
            autoDetectionEnabled = detectionState !is DetectionState.Error,
            onGuideFrameChange = { detectionManager.guideFrame = it },
        )
        Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(DiditDimensions.spacingLG)) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.common_go_back), tint = Color.White)
            }
            Text(
                text = stringResource(side.titleResId),
                style = DiditTypography.title,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Without a detector the fixed per-side instruction shows; otherwise the detector's
            // current instruction does.
            Text(
                text = if (detectionState is DetectionState.Error) stringResource(side.instructionResId) else stringResource(instruction.stringResId),
                style = DiditTypography.body,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = DiditDimensions.spacingSM),
            )
        }
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Zoom is locked while a capture is in progress.
            CameraZoomControl(
                zoomLevels = zoomController.zoomLevels,
                activeZoomLevel = zoomController.activeZoomLevel,
                isEnabled = !isCapturing.value,
                onZoomLevelChange = zoomController::setZoomLevel,
            )
            if (showManualButton.value) {
                // Stays disabled until the camera is ready and shows a spinner while a capture
                // runs, so a second tap cannot start a parallel capture.
                PrimaryButton(
                    text = stringResource(if (side == DocumentCaptureSide.FRONT) R.string.document_take_photo_front else R.string.document_take_photo_back),
                    onClick = capture,
                    enabled = isCameraReady.value && !isCapturing.value,
                    loading = isCapturing.value,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (canUpload) {
                SecondaryButton(text = stringResource(R.string.document_choose_from_device), onClick = onUpload, modifier = Modifier.fillMaxWidth())
            }
        }
        // Retry runs in the screen's scope, so it stops if the screen leaves composition. Scanning
        // the back side leads to onRetake.
        DocumentUploadStatusSheet(
            state = uploadStatus,
            side = side.statusSheetSide,
            onRetry = { scope.launch { uploadManager.retry() } },
            onScanBack = onRetake,
            onComplete = onComplete,
            onAdvanced = onCompleteWithStep,
        )
    }
}

/**
 * Takes the picture of a capture (the button's or the detector's): stops the video, crops the
 * photo to what the preview showed, and hands it on for review with the video segments and the
 * front-camera still. A failed photo lets the user try again; after [MAX_EMPTY_SEGMENT_CAPTURES]
 * captures in a row without video the camera is restarted.
 */
internal fun triggerCapture(
    cameraManager: CameraManager,
    detectionManager: DocumentDetectionManager,
    videoRecorder: VideoSegmentRecorder,
    eventStep: SessionEventStep,
    side: DocumentCaptureSide,
    isCapturing: MutableState<Boolean>,
    capturedImage: MutableState<Bitmap?>,
    consecutiveEmptySegmentCaptures: MutableIntState,
    cameraRestartKey: MutableIntState,
    onCaptureForReview: (CapturedDocument) -> Unit,
    selectedDocumentType: DocumentType?,
    selectedCountry: Country?,
    scope: CoroutineScope,
    frontCameraImage: MutableState<Bitmap?>,
    uploadManager: DocumentUploadManager,
    isManual: Boolean,
) {
    // A second call while one capture is in progress returns at once, because the flag is set
    // before the asynchronous photo starts.
    if (isCapturing.value) return
    isCapturing.value = true
    // Only the button path tells the detector that the capture was manual.
    if (isManual) detectionManager.handleManualCapture()
    cameraManager.capturePhoto { photo, cropRect ->
        if (photo == null) {
            isCapturing.value = false
            detectionManager.reset()
            EventService.cameraErrorLog("PHOTO_CAPTURE_FAILED", eventStep, SessionEventComponent.DOCUMENT_CAMERA, "no image delivered")
            return@capturePhoto
        }
        // Runs in the screen's scope, so leaving the screen cancels the video read and the
        // hand-off.
        scope.launch {
            // finish yields the segment files, which are read into memory on the IO dispatcher.
            val segments = withContext(Dispatchers.IO) { videoRecorder.finish().map { it.readBytes() } }
            // With a limit of 2: one empty capture makes the count 1, and a second empty one makes
            // it 2. At that point the count goes back to 0 and the camera restarts. Any capture
            // with video in between resets the count to 0.
            if (segments.isEmpty()) consecutiveEmptySegmentCaptures.intValue++ else consecutiveEmptySegmentCaptures.intValue = 0
            if (consecutiveEmptySegmentCaptures.intValue >= MAX_EMPTY_SEGMENT_CAPTURES) {
                consecutiveEmptySegmentCaptures.intValue = 0
                cameraRestartKey.intValue++
            }
            // Cropping runs on the scope's dispatcher; only the JPEG encoding moves to Default.
            val image = crop(photo, cropRect)
            // Fixed quality 90 with no size target, unlike ImageProcessor.compress. The hash and
            // the event describe exactly these bytes.
            val jpeg = withContext(Dispatchers.Default) { ImageProcessor.compressToJpeg(image, 90) }
            val hash = EventService.sha256Hash(jpeg)
            EventService.documentCaptured(
                isFrontSide = side == DocumentCaptureSide.FRONT,
                imageData = jpeg,
                fileHash = hash,
                videoSegmentsCount = segments.size,
                step = eventStep,
                additionalDetails = buildMap {
                    // document_type and country_code are added only when they are known.
                    put("is_manual", isManual)
                    selectedDocumentType?.let { put("document_type", it.apiString) }
                    selectedCountry?.let { put("country_code", it.code) }
                },
            )
            // isCapturing is cleared and the upload is reset before the hand-off, so the review
            // starts from an idle upload state.
            capturedImage.value = image
            isCapturing.value = false
            uploadManager.reset()
            onCaptureForReview(CapturedDocument(image, image, frontCameraImage.value, segments, jpeg, hash))
        }
    }
}

/** [photo] cut to [rect] when the rect lies inside it, else the whole photo. */
private fun crop(photo: Bitmap, rect: Rect?): Bitmap =
    if (rect == null || rect.isEmpty || rect.left < 0 || rect.top < 0 || rect.right > photo.width || rect.bottom > photo.height) {
        // Example: for a 4000×3000 photo, a rect reaching right = 4100 falls outside it, so the
        // whole photo is returned. Rect's right and bottom are exclusive, so right = 4000 is still
        // accepted.
        photo
    } else {
        // Example: the rect (100, 200, 3900, 2800) gives a 3800×2600 bitmap.
        Bitmap.createBitmap(photo, rect.left, rect.top, rect.width(), rect.height())
    }

/**
 * Two empty-video captures in a row lead to a camera restart.
 */
private const val MAX_EMPTY_SEGMENT_CAPTURES = 2

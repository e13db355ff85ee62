/*
 * Wraps CameraX so one back or front camera can drive a live preview, per-frame analysis and
 * full-quality photo capture. setupAndStartSession waits for the camera provider, builds and binds
 * all three use cases on the main thread, then publishes readiness, flash, zoom and first-frame
 * state through StateFlows that stopSession resets. Analysis frames and capture callbacks both run
 * on one private single-thread executor; frames become upright bitmaps for frameHandler, and
 * captures become a decoded bitmap plus a crop rect that are handed back on the main thread.
 * cleanup must come last because it shuts that executor down for good. The companion lists the
 * device's cameras, labels them per facing and builds a selector that matches one camera id.
 */
package me.didit.sdk.features.document.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.core.utils.SdkLogger

/**
 * Manages CameraX Preview, ImageCapture, and ImageAnalysis use cases.
 * Handles photo capture and per-frame analysis for document detection.
 */
class CameraManager(
    private val context: Context,
    private val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    val isFrontCamera: Boolean = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA,
    private val physicalCameraId: String? = null,
    private val unmirrorFrontPreview: Boolean = false
) {
    /**
     * Set only once the provider future resolves; stopSession uses it to unbind, so stopping
     * before setup finishes does nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null

    /**
     * Shared by the analyzer and by takePicture callbacks, so frame conversion and photo decoding
     * never run at the same time.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Holds the last torch state requested in toggleTorch; it is set without waiting for the
     * camera to confirm it.
     */
    private val _isFlashEnabled = MutableStateFlow(false)
    val isFlashEnabled: StateFlow<Boolean> = _isFlashEnabled.asStateFlow()

    /**
     * Filled in right after binding, from the bound camera's info.
     */
    private val _hasFlashUnit = MutableStateFlow(false)
    val hasFlashUnit: StateFlow<Boolean> = _hasFlashUnit.asStateFlow()

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Goes true once per session, on the first STREAMING state of the preview; only stopSession
     * clears it.
     */
    private val _isFirstFrameReceived = MutableStateFlow(false)
    val isFirstFrameReceived: StateFlow<Boolean> = _isFirstFrameReceived.asStateFlow()

    /**
     * Null until a camera is bound and again after stopSession; otherwise it mirrors the camera's
     * zoom LiveData.
     */
    private val _zoomState = MutableStateFlow<ZoomState?>(null)
    val zoomState: StateFlow<ZoomState?> = _zoomState.asStateFlow()

    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Kept so capturePreviewBitmap can read the view's bitmap and its horizontal flip; cleared by
     * stopSession.
     */
    private var attachedPreviewView: PreviewView? = null

    /** Callback for live frame analysis — includes frame dimensions for coordinate mapping */
    var frameHandler: ((Bitmap, Long, Float, Float, Int) -> Unit)? = null
    /**
     * Frames are converted only when this is true and frameHandler is set; otherwise each frame is
     * just closed. The handler's last Int argument is always passed as 0.
     */
    var isFrameProcessingEnabled: Boolean = false

    /**
     * Initializes the camera with all three use cases: Preview, ImageCapture, ImageAnalysis.
     * Binds CameraX use cases to the provided lifecycle owner.
     */
    fun setupAndStartSession(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onError: (Exception) -> Unit = {}
    ) {
        // The listener runs on the main executor, so use-case building, binding and the LiveData
        // observe calls all happen on the main thread, as observe requires.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            try {
                val provider = cameraProviderFuture.get()
                cameraProvider = provider

                // Each of the three builders gets the same physical camera id, if one was given.
                val previewUseCase = Preview.Builder()
                    .apply { applyPhysicalCameraId(this) }
                    .build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                preview = previewUseCase

                // Quality mode trades capture latency for image quality, which suits still
                // document photos.
                val captureUseCase = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .apply { applyPhysicalCameraId(this) }
                    .build()
                imageCapture = captureUseCase

                // KEEP_ONLY_LATEST drops frames while the handler is busy. RGBA_8888 output gives
                // a single 4-byte-per-pixel plane that can be copied straight into an ARGB_8888
                // bitmap.
                val analysisUseCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .apply { applyPhysicalCameraId(this) }
                    .build()
                    .also { analysis ->
                        analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                            if (isFrameProcessingEnabled && frameHandler != null) {
                                try {
                                    // The bitmap has the proxy's unrotated size;
                                    // copyPixelsFromBuffer needs a buffer holding at least
                                    // width*height*4 bytes, which rgbaPlaneBuffer supplies with
                                    // row padding removed.
                                    val bitmap = Bitmap.createBitmap(
                                        imageProxy.width,
                                        imageProxy.height,
                                        Bitmap.Config.ARGB_8888
                                    )
                                    // use closes the proxy as soon as its pixels are copied, so
                                    // rotation and the handler work on the bitmap copy only.
                                    imageProxy.use { image ->
                                        bitmap.copyPixelsFromBuffer(rgbaPlaneBuffer(image))
                                    }
                                    // Rotation makes the frame upright; for example a 640x480
                                    // frame with rotationDegrees 90 becomes a 480x640 bitmap.
                                    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                                    val matrix = Matrix()
                                    if (rotationDegrees != 0) {
                                        matrix.postRotate(rotationDegrees.toFloat())
                                    }
                                    // Front frames are mirrored to match the default mirrored
                                    // preview. With unmirrorFrontPreview the frames stay raw, and
                                    // the preview is flipped back instead by the scaleX line
                                    // further down.
                                    if (isFrontCamera && !unmirrorFrontPreview) {
                                        matrix.postScale(-1f, 1f)
                                    }
                                    // A second bitmap is made only when rotation or mirroring is
                                    // needed, and without filtering, to keep per-frame cost low.
                                    val rotatedBitmap = if (!matrix.isIdentity) {
                                        Bitmap.createBitmap(
                                            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false
                                        )
                                    } else bitmap
                                    // The rotated size is passed so the handler maps detections in
                                    // upright frame coordinates, not sensor coordinates.
                                    val width = rotatedBitmap.width.toFloat()
                                    val height = rotatedBitmap.height.toFloat()
                                    // Marks the time of conversion, in uptime milliseconds, rather
                                    // than the sensor timestamp.
                                    val timestamp = SystemClock.uptimeMillis()
                                    frameHandler?.invoke(rotatedBitmap, timestamp, width, height, 0)
                                } catch (e: Exception) {
                                    // A frame that cannot be converted is skipped
                                }
                            }
                            // Reached for every frame, including skipped ones; ImageAnalysis
                            // delivers no new frame until the current proxy is closed.
                            imageProxy.close()
                        }
                    }
                imageAnalysis = analysisUseCase

                // Clears any earlier binding so a repeated setup does not leave old use cases
                // attached to the camera.
                provider.unbindAll()

                // Bind use cases — use UseCaseGroup with the preview's ViewPort when available
                camera = if (previewView.viewPort != null) {
                    // A shared ViewPort gives all three use cases crop rects that match the area
                    // the PreviewView shows, which is what capturePhoto's crop rect reports.
                    val useCaseGroup = UseCaseGroup.Builder()
                        .setViewPort(previewView.viewPort!!)
                        .addUseCase(previewUseCase)
                        .addUseCase(captureUseCase)
                        .addUseCase(analysisUseCase)
                        .build()
                    provider.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup)
                } else {
                    // With no ViewPort yet, for example before the view is laid out, the use cases
                    // are bound one by one and each keeps its own default crop.
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        previewUseCase,
                        captureUseCase,
                        analysisUseCase
                    )
                }

                // Check for flash availability
                _hasFlashUnit.value = camera?.cameraInfo?.hasFlashUnit() == true
                // Set only after a successful bind; on failure the flows keep their earlier values
                // and onError gets the exception.
                _isInitialized.value = true
                // Written on every setup, so a view reused from a front-camera session is reset.
                // capturePreviewBitmap reads the sign of scaleX.
                previewView.scaleX = if (isFrontCamera && unmirrorFrontPreview) -1f else 1f
                attachedPreviewView = previewView

                // Observe zoom state
                camera?.cameraInfo?.zoomState?.observe(lifecycleOwner) { state ->
                    _zoomState.value = state
                }

                // Monitor preview stream for first frame
                previewView.previewStreamState.observe(lifecycleOwner) { state ->
                    if (state == PreviewView.StreamState.STREAMING && !_isFirstFrameReceived.value) {
                        _isFirstFrameReceived.value = true
                        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[CameraManager] First preview frame received")
                    }
                }

                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[CameraManager] Camera initialized successfully")
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to initialize camera: ${e.message}")
                onError(e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Toggles torch (flash) when the camera has a flash unit.
     */
    fun toggleTorch() {
        // Does nothing when no camera is bound or it has no flash unit. The enableTorch future is
        // not awaited.
        camera?.let { cam ->
            if (cam.cameraInfo.hasFlashUnit()) {
                val newState = !_isFlashEnabled.value
                cam.cameraControl.enableTorch(newState)
                _isFlashEnabled.value = newState
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[CameraManager] Torch ${if (newState) "enabled" else "disabled"}")
            }
        }
    }

    /**
     * onComplete runs once in every case: at once when no camera is bound, otherwise on the main
     * thread after the zoom future ends, even when the camera rejects the ratio.
     */
    fun setZoomRatio(ratio: Float, onComplete: () -> Unit) {
        val camera = camera ?: run {
            onComplete()
            return
        }
        val future = camera.cameraControl.setZoomRatio(ratio)
        future.addListener({
            try {
                future.get()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[CameraManager] failed to apply zoom ratio: ${e.message}")
                }
            }
            onComplete()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Returns null without an attached view or while the preview has no frame. Because the view's
     * scaleX is not part of PreviewView.bitmap, a flipped view is flipped here too, so the result
     * matches the screen.
     */
    fun capturePreviewBitmap(): Bitmap? {
        val previewView = attachedPreviewView ?: return null
        val bitmap = previewView.bitmap ?: return null
        if (previewView.scaleX >= 0f) return bitmap
        val matrix = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Resets every flow to its starting value so the next setup starts fresh; the executor stays
     * alive, so the session can be started again.
     */
    fun stopSession() {
        try {
            cameraProvider?.unbindAll()
            _isInitialized.value = false
            _isFirstFrameReceived.value = false
            _isFlashEnabled.value = false
            _zoomState.value = null
            attachedPreviewView = null
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[CameraManager] Camera session stopped")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Error stopping camera: ${e.message}")
        }
    }

    /**
     * The executor is never recreated, so neither analysis nor capture can run on this instance
     * afterwards.
     */
    fun cleanup() {
        stopSession()
        cameraExecutor.shutdown()
    }

    /**
     * Returns the RGBA plane's pixels packed row after row, without any row padding.
     */
    private fun rgbaPlaneBuffer(image: ImageProxy): ByteBuffer {
        // RGBA output has a single plane holding every pixel.
        val plane = image.planes[0]
        val src = plane.buffer
        // Four bytes per pixel; for example width 1000 gives 4000 bytes, and with a rowStride of
        // 4096 each row carries 96 bytes of padding to skip.
        val rowBytes = image.width * 4
        // Without padding the plane buffer is returned as is, with no copy.
        if (plane.rowStride == rowBytes) return src
        // Each row starts at start + y * rowStride; only rowBytes are read from it, so the last
        // row is never read past its pixels.
        val start = src.position()
        val dst = ByteBuffer.allocate(rowBytes * image.height)
        val row = ByteArray(rowBytes)
        for (y in 0 until image.height) {
            src.position(start + y * plane.rowStride)
            src.get(row)
            dst.put(row)
        }
        // Rewound so copyPixelsFromBuffer reads from the first byte.
        dst.rewind()
        return dst
    }

    /**
     * Converts CameraX ImageProxy to Bitmap (without closing the ImageProxy).
     */
    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        return try {
            // The capture's first plane holds encoded image bytes, which BitmapFactory decodes. If
            // decoding fails, null comes back either directly or through the catch below.
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            // Apply rotation
            val rotationDegrees = image.imageInfo.rotationDegrees
            val matrix = Matrix()
            if (rotationDegrees != 0) {
                matrix.postRotate(rotationDegrees.toFloat())
            }
            if (!matrix.isIdentity) {
                // Filtering is on here, unlike the per-frame path, since capture quality matters
                // more than speed.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else {
                bitmap
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to convert image: ${e.message}")
            null
        }
    }

    /**
     * Transforms a crop rect from raw sensor pixel space to display (rotated) space.
     * ImageProxy.getCropRect() returns coordinates in the raw sensor buffer, but
     * when rotationDegrees != 0, the final bitmap is in a rotated coordinate system.
     *
     * The rotated bitmap starts at (0,0), so after mapping the rect through a
     * rotation-only matrix (no translate), the bounding box's left/top is subtracted
     * to normalize to (0,0).
     */
    private fun rotateCropRect(cropRect: Rect, rotationDegrees: Int, width: Int, height: Int): Rect? {
        // An empty crop or a non-positive buffer size yields null rather than a zero-area rect.
        if (cropRect.isEmpty || width <= 0 || height <= 0) return null

        // Build a rotation-only matrix
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }

        // Get the rotated bounding box of the full buffer (0,0,w,h)
        val srcRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // With 90 degrees, rotation about the origin sends (x,y) to (-y,x); a 4000x3000 buffer
        // maps to left -3000, top 0, right 0, bottom 4000.
        matrix.mapRect(srcRect)

        // Map the crop rect through the same matrix
        val dstRect = RectF(cropRect)
        // A full-buffer crop (0,0,4000,3000) maps to (-3000,0,0,4000), and the offset below shifts
        // it to (0,0,3000,4000), which matches the rotated bitmap.
        matrix.mapRect(dstRect)

        // Normalize: subtract the bounding box's left/top so the rect starts at (0,0)
        dstRect.offset(-srcRect.left, -srcRect.top)

        // Rounds each edge to the nearest integer pixel.
        return Rect().also { dstRect.round(it) }
    }

    /**
     * Captures a high-quality photo and returns the Bitmap + crop rect via callback.
     */
    fun capturePhoto(onCaptured: (Bitmap?, Rect?) -> Unit) {
        // Null until setupAndStartSession has built the use cases; the caller then gets two nulls
        // at once.
        val capture = imageCapture
        if (capture == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] ImageCapture not initialized")
            onCaptured(null, null)
            return
        }

        capture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                // Runs on cameraExecutor, so decoding happens off the main thread.
                override fun onCaptureSuccess(image: ImageProxy) {
                    val bitmap = imageProxyToBitmap(image)

                    // Crop, size and rotation are read before close, because the proxy must not be
                    // used after it is closed.
                    val rawCropRect = image.cropRect
                    val imageWidth = image.width
                    val imageHeight = image.height
                    val rotation = image.imageInfo.rotationDegrees

                    // Transform crop rect to display space (handles rotation, e.g. 90° on portrait)
                    val cropRect = rotateCropRect(rawCropRect, rotation, imageWidth, imageHeight)

                    // Closed on success, after every read from the image, so later captures can
                    // proceed.
                    image.close()

                    // The callback always arrives on the main thread; bitmap may be null even when
                    // a crop rect was computed.
                    ContextCompat.getMainExecutor(context).execute {
                        onCaptured(bitmap, cropRect)
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Photo capture failed: ${exception.message}")
                    ContextCompat.getMainExecutor(context).execute {
                        onCaptured(null, null)
                    }
                }
            }
        )
    }

    companion object {
        /**
         * Checks if camera permission is granted.
         */
        fun isAuthorized(context: Context): Boolean {
            // Only checks the permission; it never requests it.
            return ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * Suspends until the provider is ready and never throws for enumeration errors: any
         * failure is logged and resumes with an empty list.
         */
        suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            suspendCancellableCoroutine { continuation ->
                val appContext = context.applicationContext
                val cameraProviderFuture = ProcessCameraProvider.getInstance(appContext)
                cameraProviderFuture.addListener({
                    val options = try {
                        val cameraProvider = cameraProviderFuture.get()
                        buildCameraOptions(cameraProvider.availableCameraInfos)
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[CameraManager] Failed to enumerate cameras: ${e.message}")
                        }
                        emptyList()
                    }
                    continuation.resume(options)
                }, ContextCompat.getMainExecutor(context))
            }

        private fun buildCameraOptions(cameraInfos: List<CameraInfo>): List<CameraOption> {
            // A camera whose Camera2 details cannot be read is dropped, and the rest are still
            // returned.
            val descriptors = cameraInfos.mapNotNull { cameraInfo ->
                try {
                    val camera2Info = Camera2CameraInfo.from(cameraInfo)
                    CameraOptionDescriptor(
                        id = camera2Info.cameraId,
                        isFront = camera2Info.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ==
                            CameraMetadata.LENS_FACING_FRONT
                    )
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[CameraManager] Failed to build camera option: ${e.message}")
                    }
                    null
                }
            }

            return buildCameraOptionLabels(descriptors).map { option ->
                CameraOption(
                    id = option.id,
                    label = option.label,
                    selector = cameraSelectorForId(option.id),
                    isFront = option.isFront
                )
            }
        }

        /**
         * Front and back cameras are numbered separately in input order; for example [back, front,
         * back] gives "Back camera 1", "Front camera 1", "Back camera 2".
         */
        internal fun buildCameraOptionLabels(descriptors: List<CameraOptionDescriptor>): List<CameraOptionLabel> {
            var backCameraIndex = 0
            var frontCameraIndex = 0

            return descriptors.map { descriptor ->
                val label = if (descriptor.isFront) {
                    frontCameraIndex += 1
                    "Front camera $frontCameraIndex"
                } else {
                    backCameraIndex += 1
                    "Back camera $backCameraIndex"
                }
                CameraOptionLabel(id = descriptor.id, label = label, isFront = descriptor.isFront)
            }
        }

        internal fun selectPreferredCameraOption(options: List<CameraOption>, prefersFront: Boolean): CameraOption? {
            // Falls back to the first option of the other facing; null only when the list is
            // empty.
            return options.firstOrNull { it.isFront == prefersFront } ?: options.firstOrNull()
        }

        /**
         * The filter keeps only the camera with this exact id, and a lookup error counts as no
         * match. If the id is absent, binding with this selector finds no camera.
         */
        private fun cameraSelectorForId(cameraId: String): CameraSelector {
            return CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter { cameraInfo ->
                        runCatching { Camera2CameraInfo.from(cameraInfo).cameraId == cameraId }.getOrDefault(false)
                    }
                }
                .build()
        }

        internal fun canBindCameraPreview(
            hasCameraPermission: Boolean,
            selectedCamera: CameraOption?,
            hasEnumeratedCameraOptions: Boolean
        ): Boolean {
            // Camera permission is always required, plus either a chosen camera or a finished
            // camera enumeration.
            return hasCameraPermission && (selectedCamera != null || hasEnumeratedCameraOptions)
        }
    }

    /**
     * Camera2Interop.Extender is typed per builder, so each builder type needs its own branch; any
     * other type is ignored. The physical camera id needs API 28 or later, and below that the
     * logical camera is used.
     */
    private fun <T> applyPhysicalCameraId(builder: T) {
        val selectedPhysicalCameraId = physicalCameraId ?: return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        when (builder) {
            is Preview.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(selectedPhysicalCameraId)
            }
            is ImageCapture.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(selectedPhysicalCameraId)
            }
            is ImageAnalysis.Builder -> {
                Camera2Interop.Extender(builder).setPhysicalCameraId(selectedPhysicalCameraId)
            }
        }
    }
}

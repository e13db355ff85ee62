/*
 * Takes one still photo from the front-facing camera through Camera2 and returns it as a
 * horizontally mirrored Bitmap, or as a failure code, together with the elapsed time. capture runs
 * attempt on the main dispatcher. attempt checks the permission and finds a front lens, then hands
 * off to captureWithCamera2, which opens the device, builds a session with a preview texture and a
 * JPEG ImageReader, runs a preview for a settle period and takes one still. All Camera2 callbacks
 * run on the HandlerThread of one CameraCallbackThread per capture. The open, session and still
 * stages each get a policy timeout, and AtomicBoolean flags make late callbacks close what they
 * deliver instead of resuming.
 */
package me.didit.sdk.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal object FrontCameraCapture {

    /**
     * Milliseconds the repeating preview runs before the still request is submitted; this wait
     * sits outside every withTimeoutOrNull block but still counts toward elapsed time.
     */
    private const val STABILIZATION_MS = 300L

    /**
     * Throws only on cancellation. attempt returns expected failures as outcomes, and classify
     * maps any thrown Exception or Error to a failure code. Every path calls
     * callbackThread.shutdown once before leaving, so the HandlerThread either quits or enters its
     * grace period. attempts is always 1.
     */
    suspend fun capture(context: Context): FrontCaptureResult {
        // The suspending steps wait on the main dispatcher, while the camera callbacks are posted
        // to callbackThread.
        return withContext(Dispatchers.Main) {
            val startedAtMs = SystemClock.uptimeMillis()
            val callbackThread = CameraCallbackThread()
            try {
                val outcome = attempt(context, startedAtMs, callbackThread)
                callbackThread.shutdown()
                FrontCaptureResult(outcome.bitmap, outcome.failure, attempts = 1, elapsedMs = elapsedMs(startedAtMs))
            } catch (e: CancellationException) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[FrontCameraCapture] Capture cancelled")
                }
                callbackThread.shutdown()
                throw e
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[FrontCameraCapture] Capture failed: ${e.message}")
                }
                callbackThread.shutdown()
                FrontCaptureResult(null, classify(e), attempts = 1, elapsedMs = elapsedMs(startedAtMs))
            } catch (e: Error) {
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[FrontCameraCapture] Capture failed with platform error: ${e.message}",
                    )
                }
                callbackThread.shutdown()
                FrontCaptureResult(null, classify(e), attempts = 1, elapsedMs = elapsedMs(startedAtMs))
            }
        }
    }

    /**
     * Chooses by runtime type only: CameraAccessException and SecurityException get their own
     * codes, and any other Throwable becomes UNEXPECTED_EXCEPTION.
     */
    internal fun classify(error: Throwable): FrontCaptureFailure = when (error) {
        is CameraAccessException -> FrontCaptureFailure.CAMERA_ACCESS_EXCEPTION
        is SecurityException -> FrontCaptureFailure.NO_CAMERA_PERMISSION
        else -> FrontCaptureFailure.UNEXPECTED_EXCEPTION
    }

    /**
     * Used only for synchronous throws from CameraManager.openCamera, where
     * IllegalArgumentException means the id is not a known camera, so it is reported as an
     * enumeration failure.
     */
    internal fun classifyOpenFailure(error: Throwable): FrontCaptureFailure = when (error) {
        is IllegalArgumentException -> FrontCaptureFailure.CAMERA_ENUMERATION_FAILED
        else -> classify(error)
    }

    /**
     * Checks permission, camera service, id list and front lens in that order, and returns a
     * failure outcome at the first check that fails. Exceptions from captureWithCamera2 are not
     * caught here and reach capture. startedAtMs is passed on so every stage timeout is measured
     * from the same start.
     */
    internal suspend fun attempt(
        context: Context,
        startedAtMs: Long,
        callbackThread: CameraCallbackThread,
    ): AttemptOutcome {
        // Checked before any CameraManager call so a missing grant is reported as
        // NO_CAMERA_PERMISSION rather than surfacing later as a SecurityException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] Camera permission not granted")
            }
            return AttemptOutcome(null, FrontCaptureFailure.NO_CAMERA_PERMISSION)
        }

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: run {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[FrontCameraCapture] Camera2Manager unavailable")
                }
                return AttemptOutcome(null, FrontCaptureFailure.CAMERA_SERVICE_UNAVAILABLE)
            }

        // Any Throwable from cameraIdList, not only CameraAccessException, is reported as
        // CAMERA_ENUMERATION_FAILED.
        val cameraIds = try {
            manager.cameraIdList
        } catch (e: Throwable) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] Camera list unavailable: ${e.message}")
            }
            return AttemptOutcome(null, FrontCaptureFailure.CAMERA_ENUMERATION_FAILED)
        }
        // An empty id array gives a scan with no id and someUnreadable false.
        val scan = findFrontCameraId(manager, cameraIds)
        val cameraId = scan.id
            ?: run {
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[FrontCameraCapture] No front camera found; cameraIds=${cameraIds.toList()} " +
                            "someUnreadable=${scan.someUnreadable}",
                    )
                }
                // The policy chooses the code from someUnreadable, so a camera whose
                // characteristics could not be read is reported differently from a plain absence.
                return AttemptOutcome(
                    null,
                    FrontCameraCapturePolicy.emptyLensScanFailure(scan.someUnreadable),
                )
            }

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FrontCameraCapture] Front camera id=$cameraId")
        }

        return captureWithCamera2(manager, cameraId, callbackThread, startedAtMs)
    }

    /**
     * Returns the first id, in array order, whose LENS_FACING is front. someUnreadable covers only
     * the ids checked up to that point. For ids ["0","1","2"] where "0" throws and "1" is front,
     * the result is id "1" with someUnreadable true.
     */
    private fun findFrontCameraId(cameraManager: CameraManager, cameraIds: Array<String>): LensScan {
        var someUnreadable = false
        for (id in cameraIds) {
            val isFront = try {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                characteristics.get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_FRONT
            } catch (e: Throwable) {
                // One bad entry must not poison the scan; track so a miss
                // reports "unreadable" rather than "absent".
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[FrontCameraCapture] Characteristics unreadable for id=$id: ${e.message}",
                    )
                }
                someUnreadable = true
                false
            }
            if (isFront) return LensScan(id, someUnreadable)
        }
        return LensScan(null, someUnreadable)
    }

    /**
     * id is null when no front lens was found.
     */
    private class LensScan(val id: String?, val someUnreadable: Boolean)

    // Captures a JPEG no larger than 1280x960 when the camera offers one,
    // after a short repeating preview so the camera can settle.
    private suspend fun captureWithCamera2(
        cameraManager: CameraManager,
        cameraId: String,
        callbackThread: CameraCallbackThread,
        startedAtMs: Long,
    ): AttemptOutcome {
        /**
         * The preview, still and ImageReader callbacks all use this one Handler, so they run one
         * at a time on the callback thread.
         */
        val handler = callbackThread.handler
        /**
         * Declared nullable outside the try so the finally blocks release whatever was created
         * before an early return or exception.
         */
        var imageReader: ImageReader? = null
        var previewTexture: SurfaceTexture? = null
        var previewSurface: Surface? = null
        var cameraDevice: CameraDevice? = null
        // Everything acquired up to `return` must release exactly once.
        try {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val scalerMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val jpegSizes = scalerMap?.getOutputSizes(ImageFormat.JPEG)
            // Takes the first listed size that fits within 1280x960, otherwise the last listed
            // size. For [4000x3000, 1920x1080, 1280x720, 640x480] it takes 1280x720; for
            // [4000x3000, 1920x1440] it takes 1920x1440. A missing map or an empty size list ends
            // the attempt before anything is allocated.
            val targetSize = jpegSizes?.firstOrNull { it.width <= 1280 && it.height <= 960 }
                ?: jpegSizes?.lastOrNull()
                ?: return AttemptOutcome(null, FrontCaptureFailure.NO_JPEG_OUTPUT_SIZE)

            // maxImages is 1, so a frame must be closed before the next can be acquired; the
            // listener closes every image it acquires.
            imageReader = ImageReader.newInstance(
                targetSize.width,
                targetSize.height,
                ImageFormat.JPEG,
                1,
            )

            // Falls back to the JPEG size when the map is absent or no texture size fits the same
            // bound.
            val previewSizes = scalerMap?.getOutputSizes(SurfaceTexture::class.java)
            val previewSize = previewSizes
                ?.firstOrNull { it.width <= 1280 && it.height <= 960 }
                ?: targetSize

            // Texture name 0 with no GL context: the texture only gives the repeating preview a
            // target surface, and no code here reads its frames.
            previewTexture = SurfaceTexture(0).also {
                it.setDefaultBufferSize(previewSize.width, previewSize.height)
            }
            previewSurface = Surface(previewTexture)

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[FrontCameraCapture] Opening camera $cameraId")
            }

            // The policy receives a 3000 ms base and the time spent since startedAtMs, so all
            // three stage deadlines are computed against one clock.
            val openDeadlineMs = FrontCameraCapturePolicy.stageTimeoutMs(
                3000L,
                elapsedMs(startedAtMs),
            )
            // At the deadline, withTimeoutOrNull cancels the open and marks it expired; a camera
            // that opens afterwards is closed in deliverOpenOutcome instead of being returned.
            val outcome = withTimeoutOrNull(openDeadlineMs) {
                openCamera(cameraManager, cameraId, callbackThread)
            } ?: OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_TIMEOUT)
            // An outcome with neither a device nor a failure code is reported as
            // CAMERA_OPEN_ERROR.
            val device = outcome.device
                ?: return AttemptOutcome(null, outcome.failure ?: FrontCaptureFailure.CAMERA_OPEN_ERROR)
            // Set only once a device exists, so the outer finally closes it on every later path,
            // including timeouts and exceptions.
            cameraDevice = device

            if (SdkLogger.isEnabled) {
                Log.i(
                    "DiditSDK",
                    "[FrontCameraCapture] Creating capture session " +
                        "capture=${targetSize.width}x${targetSize.height} " +
                        "preview=${previewSize.width}x${previewSize.height}",
                )
            }

            val sessionDeadlineMs = FrontCameraCapturePolicy.stageTimeoutMs(
                3000L,
                elapsedMs(startedAtMs),
            )
            // createSession yields null on onConfigureFailed, which becomes
            // SESSION_CONFIGURE_FAILED; the deadline path gives SESSION_CONFIGURE_TIMEOUT.
            val sessionOutcome = withTimeoutOrNull(sessionDeadlineMs) {
                SessionOutcome(
                    createSession(device, previewSurface, imageReader.surface, callbackThread),
                    FrontCaptureFailure.SESSION_CONFIGURE_FAILED,
                )
            } ?: SessionOutcome(null, FrontCaptureFailure.SESSION_CONFIGURE_TIMEOUT)
            val session = sessionOutcome.session
                ?: return AttemptOutcome(null, sessionOutcome.failureIfAbsent)

            // The inner try owns the session, so the session is stopped and closed on every exit
            // before the device is closed.
            try {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Starting repeating preview request")
                }

                val previewBuilder = device.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW,
                ).apply {
                    addTarget(previewSurface)
                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                }
                // No capture callback is set, so preview results are never inspected; the fixed
                // delay is the only wait.
                session.setRepeatingRequest(previewBuilder.build(), null, handler)

                // Let auto exposure/focus settle before the still capture.
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Stabilizing ${STABILIZATION_MS}ms")
                }
                delay(STABILIZATION_MS)

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Submitting still capture request")
                }

                // Computed after the settle delay, so those 300 ms already count against this
                // deadline.
                val stillDeadlineMs = FrontCameraCapturePolicy.stageTimeoutMs(
                    3000L,
                    elapsedMs(startedAtMs),
                )
                // On timeout the still coroutine is cancelled and the outcome is CAPTURE_TIMEOUT;
                // the reader listener stays set until the outer finally clears it.
                val result = withTimeoutOrNull(stillDeadlineMs) {
                    captureStill(device, session, imageReader, handler)
                } ?: AttemptOutcome(null, FrontCaptureFailure.CAPTURE_TIMEOUT)
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[FrontCameraCapture] Still capture returned bitmap=${result.bitmap != null}",
                    )
                }

                return result
            } finally {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Stopping session")
                }

                // Runs before the outer finally closes the camera device.
                runCatching { session.stopRepeating() }
                runCatching { session.close() }
            }
        } finally {
            // Nested try/finally: the reader and preview surfaces are released even if closing the
            // device throws.
            try {
                cameraDevice?.let {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[FrontCameraCapture] Closing camera device")
                    }
                    it.close()
                }
            } finally {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FrontCameraCapture] Releasing capture targets");
                }
                // Detach the listener before closing the reader; a failure here
                // must not mask the outcome or error already in flight.
                runCatching { imageReader?.setOnImageAvailableListener(null, null) }
                // The reader is closed after the session and device that write to it, and the
                // texture after the Surface built on it.
                imageReader?.close()
                previewSurface?.release()
                previewTexture?.release()
            }
        }
    }

    /**
     * Uses the uptime clock, which stops during deep sleep; with a start of 10000 and a current
     * value of 13250, it returns 3250.
     */
    private fun elapsedMs(startedAtMs: Long): Long = SystemClock.uptimeMillis() - startedAtMs

    // Resumes with the opened camera or a failure; a camera delivered after
    // the deadline or after another delivery is closed.
    private suspend fun openCamera(
        cameraManager: CameraManager,
        cameraId: String,
        callbackThread: CameraCallbackThread,
    ): OpenOutcome = suspendCancellableCoroutine { continuation ->
        val expired = AtomicBoolean(false)
        val settled = AtomicBoolean(false)
        // Cancellation comes from the open deadline and only flags expiry; a later callback is
        // still routed through deliverOpenOutcome.
        continuation.invokeOnCancellation {
            expired.set(true)
        }
        // Registered with the gate before openCamera is called. Every path below, including a
        // synchronous throw, reaches deliverOpenOutcome, which reports the settle, so each submit
        // gets exactly one settle.
        callbackThread.onOpenSubmitted()
        try {
            cameraManager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    // onOpened, onError and onDisconnected can each deliver for this open, but
                    // only the first settles it; onOpened is the only one that carries a device,
                    // and a later one is closed.
                    override fun onOpened(device: CameraDevice) {
                        deliverOpenOutcome(
                            settled,
                            callbackThread,
                            expired,
                            continuation,
                            OpenOutcome(device, null)
                        )
                    }

                    // The error int is only logged; every device error maps to CAMERA_OPEN_ERROR.
                    override fun onError(device: CameraDevice, error: Int) {
                        if (SdkLogger.isEnabled) {
                            Log.e(
                                "DiditSDK",
                                "[FrontCameraCapture] CameraDevice.StateCallback.onError: $error",
                            )
                        }
                        deliverOpenOutcome(
                            settled,
                            callbackThread,
                            expired,
                            continuation,
                            OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_ERROR)
                        )
                    }

                    override fun onDisconnected(device: CameraDevice) {
                        deliverOpenOutcome(
                            settled,
                            callbackThread,
                            expired,
                            continuation,
                            OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED)
                        )
                    }
                },
                callbackThread.handler,
            )
        } catch (e: Exception) {
            // A synchronous throw settles through the same path, so the gate still receives its
            // settle.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[FrontCameraCapture] openCamera threw: ${e.message}")
            }
            deliverOpenOutcome(
                settled,
                callbackThread,
                expired,
                continuation,
                OpenOutcome(null, classifyOpenFailure(e))
            )
        }
    }

    // Only the first delivery settles the open; it resumes unless the
    // deadline already passed, in which case its camera is closed.
    private fun deliverOpenOutcome(
        settled: AtomicBoolean,
        thread: CameraCallbackThread,
        expired: AtomicBoolean,
        continuation: CancellableContinuation<OpenOutcome>,
        outcome: OpenOutcome,
    ) {
        // A repeat delivery for the same open only disposes of its device; the gate has already
        // been told once.
        if (!settled.compareAndSet(false, true)) {
            outcome.device?.close()
            return
        }
        // Reported whether or not the caller is still waiting, so an abandoned open lets the
        // thread quit once it settles.
        thread.onOpenSettled()
        if (!expired.get()) {
            // The onCancellation lambda closes the device if the coroutine is cancelled between
            // this resume and the caller receiving the value.
            continuation.resume(outcome) { outcome.device?.close() }
            return
        }
        if (SdkLogger.isEnabled) {
            Log.w(
                "DiditSDK",
                "[FrontCameraCapture] Closing camera delivered after the open deadline",
            )
        }
        outcome.device?.close()
    }

    // API 28+ uses SessionConfiguration; older releases use the legacy
    // surface-list overload.
    private suspend fun createSession(
        cameraDevice: CameraDevice,
        previewSurface: Surface,
        readerSurface: Surface,
        callbackThread: CameraCallbackThread,
    ): CameraCaptureSession? = suspendCancellableCoroutine { continuation ->
        val settled = AtomicBoolean(false)
        val expired = AtomicBoolean(false)
        // Set when the session deadline passes; a later onConfigured then closes its session
        // instead of resuming.
        continuation.invokeOnCancellation {
            expired.set(true)
        }
        val stateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                deliverSession(settled, expired, continuation, session)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                deliverSession(settled, expired, continuation, null)
            }
        }
        // Both branches register the same two outputs and state callback. On API 28+, callbacks go
        // through callbackThread.executor, which posts onto the same handler the legacy branch
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val outputs = listOf(
                OutputConfiguration(previewSurface),
                OutputConfiguration(readerSurface),
            )
            cameraDevice.createCaptureSession(
                SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputs,
                    callbackThread.executor,
                    stateCallback,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            cameraDevice.createCaptureSession(
                listOf(previewSurface, readerSurface),
                stateCallback,
                callbackThread.handler,
            )
        }
    }

    /**
     * Close errors are swallowed, and a null session from onConfigureFailed is a no-op.
     */
    private fun closeSession(session: CameraCaptureSession?) {
        runCatching { session?.close() }
    }

    /**
     * Resumes only on the first delivery and only before the deadline. settled is set even when
     * the deadline has passed, so both late and duplicate sessions are closed.
     */
    private fun deliverSession(
        settled: AtomicBoolean,
        expired: AtomicBoolean,
        continuation: CancellableContinuation<CameraCaptureSession?>,
        session: CameraCaptureSession?,
    ) {
        if (settled.compareAndSet(false, true) && !expired.get()) {
            continuation.resume(session) {
                closeSession(session)
            }
            return
        }
        closeSession(session)
    }

    // Resumes once with the first mirrored frame or a capture failure.
    private suspend fun captureStill(
        cameraDevice: CameraDevice,
        session: CameraCaptureSession,
        imageReader: ImageReader,
        handler: Handler,
    ): AttemptOutcome = suspendCancellableCoroutine { continuation ->
        val settled = AtomicBoolean(false)

        // Registered before the capture request is submitted, so the frame always finds a
        // listener.
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireLatestImage()
            // A null image is skipped, and the coroutine keeps waiting for another frame or the
            // still deadline.
            if (image == null) {
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[FrontCameraCapture] OnImageAvailableListener fired with null image",
                    )
                }
                return@setOnImageAvailableListener
            }
            // The finally closes the image on every path, including the early return for an
            // undecodable frame, which frees the single reader slot.
            val outcome = try {
                // A JPEG image has one plane holding the compressed bytes; they are copied out
                // before the image is closed.
                val buffer = image.planes[0].buffer
                val bytes = ByteArray(buffer.remaining())
                buffer.get(bytes)
                val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return@setOnImageAvailableListener // undecodable frame: wait for a valid one
                AttemptOutcome(mirrorBitmap(raw), null)
            } finally {
                image.close()
            }
            // Reached only with a decoded bitmap; if onCaptureFailed settled first, finishStill
            // drops this outcome.
            finishStill(settled, continuation, outcome)
        }, handler)

        // Targets only the reader surface, so the still frame is not also sent to the preview
        // texture.
        val captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
            addTarget(imageReader.surface)
            set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
            set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
        }.build()

        // onCaptureCompleted only logs. A result comes only from the image listener or
        // onCaptureFailed, so a completed capture with no decodable image ends in CAPTURE_TIMEOUT.
        session.capture(
            captureRequest,
            object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult,
                ) {
                    if (SdkLogger.isEnabled) {
                        Log.i(
                            "DiditSDK",
                            "[FrontCameraCapture] CaptureCallback.onCaptureCompleted",
                        )
                    }
                }

                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure,
                ) {
                    if (SdkLogger.isEnabled) {
                        Log.e(
                            "DiditSDK",
                            "[FrontCameraCapture] CaptureCallback.onCaptureFailed " +
                                "reason=${failure.reason}",
                        )
                    }
                    finishStill(
                        settled,
                        continuation,
                        AttemptOutcome(null, FrontCaptureFailure.CAPTURE_FAILED),
                    )
                }
            },
            handler,
        )
    }

    /**
     * The first call, from either the image listener or onCaptureFailed, resumes the coroutine;
     * later calls are ignored, so it never resumes twice.
     */
    private fun finishStill(
        settled: AtomicBoolean,
        continuation: CancellableContinuation<AttemptOutcome>,
        outcome: AttemptOutcome,
    ) {
        if (settled.compareAndSet(false, true)) {
            continuation.resume(outcome)
        }
    }

    /**
     * postScale(-1, 1) flips left to right, and createBitmap moves the result back to positive
     * coordinates, so in a 640-wide frame the pixel at x 0 lands at x 639. The source bitmap is
     * not recycled here.
     */
    private fun mirrorBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * In the shown paths exactly one field is set: a device on success, otherwise the failure
     * code, and a null failure is read as CAMERA_OPEN_ERROR.
     */
    internal class OpenOutcome(val device: CameraDevice?, val failure: FrontCaptureFailure?)
    /**
     * failureIfAbsent is reported when session is null, which separates a configure failure from a
     * timeout.
     */
    private class SessionOutcome(val session: CameraCaptureSession?, val failureIfAbsent: FrontCaptureFailure)
    /**
     * In the shown paths, bitmap is set only on success, and failure is null only then.
     */
    internal class AttemptOutcome(val bitmap: Bitmap?, val failure: FrontCaptureFailure?)

    /**
     * One instance per capture. Its thread starts at construction and stops only through quit,
     * called either at shutdown or later when the gate allows it.
     */
    internal class CameraCallbackThread {
        private val thread = HandlerThread("FrontCameraCapture").apply { start() }
        private val gate = AbandonedCallbackGate()
        val handler = Handler(thread.looper)
        /**
         * Lets the SessionConfiguration API deliver callbacks on the same looper as the
         * Handler-based calls.
         */
        val executor = Executor { runnable -> handler.post(runnable) }

        fun onOpenSubmitted() {
            gate.onOpenSubmitted()
        }

        // Quits the thread once the gate reports the last abandoned open settled.
        fun onOpenSettled() {
            if (gate.onOpenSettled()) {
                quit("last abandoned open settled")
            }
        }

        /**
         * Called once by capture when the attempt ends. When the gate allows, the thread quits at
         * once. Otherwise it stays alive so a late open callback can still be delivered and its
         * camera closed, and a check after 5000 ms asks the gate again.
         */
        fun shutdown() {
            if (gate.onShutdownRequested()) {
                quit("capture finished")
                return
            }

            // An abandoned open is still pending; keep the looper alive for a grace period.
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[FrontCameraCapture] Looper held open for an abandoned camera request")
            }
            // Runs on this same looper, so it never fires after onOpenSettled has already quit the
            // thread; quitSafely delivers messages already due but drops future delayed ones.
            handler.postDelayed(
                {
                    if (gate.onGraceExpired()) {
                        quit("grace expired")
                    }
                },
                5000L,
            )
        }

        private fun quit(reason: String) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[FrontCameraCapture] HandlerThread quit ($reason)")
            }
            thread.quitSafely()
        }
    }
}

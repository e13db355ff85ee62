/*
 * Turns camera2 open callbacks into one OpenOutcome for a suspended coroutine: success carries the
 * CameraDevice, while a disconnect or error closes the device and carries only a
 * FrontCaptureFailure. Every path hands the shared flags, the callback thread and the continuation
 * to deliverOpenResult.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicBoolean

internal class OpenCameraStateCallback(
    private val delivered: AtomicBoolean,
    private val callbackThread: FrontCameraCapture.CameraCallbackThread,
    private val abandoned: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.OpenOutcome>,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FrontCameraCapture] onOpened")
        deliverOpenResult(
            delivered,
            callbackThread,
            abandoned,
            cont,
            FrontCameraCapture.OpenOutcome(camera, null),
        )
    }

    override fun onDisconnected(camera: CameraDevice) {
        if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FrontCameraCapture] onDisconnected")
        // The device is closed here because the outcome built below keeps no reference to it.
        camera.close()
        deliverOpenResult(
            delivered,
            callbackThread,
            abandoned,
            cont,
            FrontCameraCapture.OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_DISCONNECTED),
        )
    }

    override fun onError(camera: CameraDevice, error: Int) {
        // Every error code maps to CAMERA_OPEN_ERROR, which FrontCameraCapturePolicy treats as
        // retryable; the code itself is only logged.
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FrontCameraCapture] Camera open error: $error")
        camera.close()
        deliverOpenResult(
            delivered,
            callbackThread,
            abandoned,
            cont,
            FrontCameraCapture.OpenOutcome(null, FrontCaptureFailure.CAMERA_OPEN_ERROR),
        )
    }
}

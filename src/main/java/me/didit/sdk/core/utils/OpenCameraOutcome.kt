/*
 * A thin suspend wrapper that opens the given camera ID on the shared callback thread by
 * delegating to FrontCameraCapture.openCamera.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraManager

internal suspend fun openCameraOutcome(
    cameraManager: CameraManager,
    cameraId: String,
    callbackThread: FrontCameraCapture.CameraCallbackThread,
): FrontCameraCapture.OpenOutcome {
    return FrontCameraCapture.openCamera(cameraManager, cameraId, callbackThread)
}

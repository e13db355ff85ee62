/*
 * A suspend wrapper that runs one still capture on an existing session and ImageReader by
 * delegating to FrontCameraCapture.captureStill with the given handler.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.os.Handler

internal suspend fun stillOutcome(
    cameraDevice: CameraDevice,
    session: CameraCaptureSession,
    imageReader: ImageReader,
    handler: Handler,
): FrontCameraCapture.AttemptOutcome {
    return FrontCameraCapture.captureStill(cameraDevice, session, imageReader, handler)
}

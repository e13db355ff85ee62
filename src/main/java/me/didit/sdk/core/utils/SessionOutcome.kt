/*
 * Builds a capture session that targets both the preview surface and the ImageReader's surface,
 * then wraps the session in a SessionOutcome paired with SESSION_CONFIGURE_FAILED.
 */
package me.didit.sdk.core.utils

import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.Surface

internal suspend fun sessionOutcome(
    cameraDevice: CameraDevice,
    previewSurface: Surface,
    imageReader: ImageReader,
    callbackThread: FrontCameraCapture.CameraCallbackThread,
): FrontCameraCapture.SessionOutcome {
    val readerSurface = imageReader.surface
    val session = FrontCameraCapture.createSession(
        cameraDevice, previewSurface, readerSurface, callbackThread,
    )
    return FrontCameraCapture.SessionOutcome(session, FrontCaptureFailure.SESSION_CONFIGURE_FAILED)
}

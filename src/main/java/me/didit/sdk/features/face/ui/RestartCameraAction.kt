/*
 * Wraps a camera restart as a no-argument function. Calling it launches capturePhoto in the given
 * coroutine scope and returns at once.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Holds every dependency capturePhoto needs, so the callback can be passed around without
 * arguments. restartCamera is forwarded as capturePhoto's last argument.
 */
private class RestartCameraAction(
        private val scope: CoroutineScope,
        private val setIsCapturing: (Boolean) -> Unit,
        private val setShowManualButton: (Boolean) -> Unit,
        private val cameraManager: CameraManager,
        private val videoRecorder: VideoSegmentRecorder,
        private val detectionManager: FaceDetectionManager,
        private val coordinator: FaceCoordinator,
        private val context: Context,
        private val restartCamera: () -> Unit
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The second argument is a fixed false, unlike StartCaptureAction, which passes the
            // current capturing state. The same scope is also handed on to capturePhoto.
            capturePhoto(
                    true,
                    false,
                    setIsCapturing,
                    setShowManualButton,
                    cameraManager,
                    videoRecorder,
                    detectionManager,
                    coordinator,
                    scope,
                    context,
                    restartCamera
            )
        }
    }
}

/*
 * Starts a capture in a coroutine, turning the screen's Compose states into the plain values and
 * callbacks that capturePhoto takes.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Launches an automatic photo capture, passing the current capturing state and
 * setters for the screen's capturing, manual-button and camera-restart state.
 */
internal class StartCaptureAction(
        private val scope: CoroutineScope,
        private val cameraManager: CameraManager,
        private val videoRecorder: VideoSegmentRecorder,
        private val detectionManager: FaceDetectionManager,
        private val coordinator: FaceCoordinator,
        private val context: Context,
        private val isCapturingState: MutableState<Boolean>,
        private val showManualButtonState: MutableState<Boolean>,
        private val cameraRestartSignalState: MutableIntState
) : () -> Unit {
    /**
     * Returns immediately. The capture runs in scope and is cancelled along with that scope.
     */
    override fun invoke() {
        scope.launch {
            // isCapturingState.value is read inside the launched coroutine, so it reflects the
            // state when that coroutine starts, not necessarily when invoke ran. The setters write
            // straight into Compose state. The last lambda raises the restart counter by one per
            // call (0 becomes 1), so observers always see a change.
            capturePhoto(
                    true,
                    isCapturingState.value,
                    { isCapturingState.value = it },
                    { showManualButtonState.value = it },
                    cameraManager,
                    videoRecorder,
                    detectionManager,
                    coordinator,
                    scope,
                    context,
                    { cameraRestartSignalState.intValue++ }
            )
        }
    }
}

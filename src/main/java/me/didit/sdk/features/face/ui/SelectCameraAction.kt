/*
 * Handles a tap on one camera entry. It closes the camera menu, then hands the chosen option,
 * along with the managers and the shared states, to switchCamera.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class SelectCameraAction(
    private val option: CameraOption,
    private val showCameraMenu: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val selectedCamera: MutableState<CameraOption?>,
    private val cameraRecoveryAttempts: MutableIntState,
    private val hasReportedCameraRecovery: MutableState<Boolean>,
    private val isCapturing: MutableState<Boolean>,
    private val showManualButton: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu flag is cleared before the switch begins, so the menu stays hidden even if
        // switchCamera throws.
        showCameraMenu.value = false
        // Each menu item gets its own instance, so option is fixed when the instance is built,
        // while the managers and states are the same objects for every item.
        switchCamera(
            cameraManager,
            videoRecorder,
            detectionManager,
            coordinator,
            selectedCamera,
            cameraRecoveryAttempts,
            hasReportedCameraRecovery,
            isCapturing,
            showManualButton,
            option,
        )
    }
}

/*
 * Builds the content of the camera dropdown, with one menu item for each available camera option.
 * Each item is labeled by CameraOptionText and wired to a SelectCameraAction. The class adds no
 * logic of its own. It passes the same shared states and managers to every item, so picking any
 * option updates the one selectedCamera, the menu flag, the recovery counters and the capture
 * flags that the rest of the screen reads.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.detection.FaceDetectionManager

internal class DropdownCameraOptions(
    private val cameraOptions: MutableState<List<CameraOption>>,
    private val selectedCamera: MutableState<CameraOption?>,
    private val showCameraMenu: MutableState<Boolean>,
    private val cameraManager: CameraManager,
    private val videoRecorder: VideoSegmentRecorder,
    private val detectionManager: FaceDetectionManager,
    private val coordinator: FaceCoordinator,
    private val cameraRecoveryAttempts: MutableIntState,
    private val hasReportedCameraRecovery: MutableState<Boolean>,
    private val isCapturing: MutableState<Boolean>,
    private val showManualButton: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Reading cameraOptions.value here makes the menu recompose when the option list is
        // replaced. An empty list renders no items, and the same order is kept.
        for (option in cameraOptions.value) {
            DropdownMenuItem(
                text = CameraOptionText(option, selectedCamera),
                onClick = SelectCameraAction(
                    option,
                    showCameraMenu,
                    cameraManager,
                    videoRecorder,
                    detectionManager,
                    coordinator,
                    selectedCamera,
                    cameraRecoveryAttempts,
                    hasReportedCameraRecovery,
                    isCapturing,
                    showManualButton,
                ),
            )
        }
    }
}

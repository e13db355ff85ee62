/*
 * Disposal result for a Compose DisposableEffect. When the effect leaves composition it releases
 * the capture pipeline in a fixed order: the video recorder first, then the detector, then the
 * camera.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.camera.CameraManager

internal class DocumentCaptureDisposable(

    private val videoRecorder: VideoSegmentRecorder,

    private val detectionManager: DocumentDetectionManager,

    private val cameraManager: CameraManager

) : DisposableEffectResult {

    override fun dispose() {
        videoRecorder.cleanup()
        detectionManager.cleanup()
        cameraManager.cleanup()
    }
}

/*
 * Wraps a manual capture press as a no-argument function object. It holds every camera, detection,
 * recording, upload and Compose state value that triggerCapture needs and forwards them unchanged
 * when invoked. The MutableState and MutableIntState holders are shared references, so whatever
 * triggerCapture writes into them reaches the composition that built this action.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.document.CapturedDocument
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventStep

internal class CaptureTriggerAction(

    private val cameraManager: CameraManager,

    private val detectionManager: DocumentDetectionManager,

    private val videoRecorder: VideoSegmentRecorder,

    private val eventStep: SessionEventStep,

    private val side: DocumentCaptureSide,

    private val isCapturing: MutableState<Boolean>,

    private val capturedImage: MutableState<Bitmap?>,

    private val consecutiveEmptySegmentCaptures: MutableIntState,

    private val cameraRestartKey: MutableIntState,

    private val onCaptureForReview: (CapturedDocument) -> Unit,

    private val selectedDocumentType: DocumentType?,

    private val selectedCountry: Country?,

    private val scope: CoroutineScope,

    private val frontCameraImage: MutableState<Bitmap?>,

    private val uploadManager: DocumentUploadManager

) : () -> Unit {

    override fun invoke() {
        // Every call passes isManual = true. selectedDocumentType and selectedCountry are plain
        // values fixed at construction, so an instance kept past a selection change would capture
        // with the old choice. The state holders, by contrast, are read live.
        triggerCapture(
            cameraManager = cameraManager,
            detectionManager = detectionManager,
            videoRecorder = videoRecorder,
            eventStep = eventStep,
            side = side,
            isCapturing = isCapturing,
            capturedImage = capturedImage,
            consecutiveEmptySegmentCaptures = consecutiveEmptySegmentCaptures,
            cameraRestartKey = cameraRestartKey,
            onCaptureForReview = onCaptureForReview,
            selectedDocumentType = selectedDocumentType,
            selectedCountry = selectedCountry,
            scope = scope,
            frontCameraImage = frontCameraImage,
            uploadManager = uploadManager,
            isManual = true
        )
    }
}

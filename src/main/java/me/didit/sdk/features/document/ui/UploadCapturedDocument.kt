/*
 * Suspend adapter that turns capture-screen state into the upload manager's positional arguments,
 * tagged as a camera scan.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod

/**
 * Uploads a camera-scanned document image together with the captured video segments.
 */
private suspend fun uploadCapturedDocument(

    uploadManager: DocumentUploadManager,

    bitmap: Bitmap,

    docType: DocumentType,

    countryCode: String,

    side: DocumentCaptureSide,

    capturedVideoSegments: List<ByteArray>,

    frontCameraImage: MutableState<Bitmap?>

) {
    // The side becomes a back-side flag. frontCameraImage is read when the upload starts, so the
    // call carries whatever front bitmap the shared state holds then, possibly null.
    uploadManager.uploadDocument(
        bitmap,
        docType,
        countryCode,
        ImageCaptureMethod.CAMERA_SCAN,
        side == DocumentCaptureSide.BACK,
        frontCameraImage.value,
        capturedVideoSegments
    )
}

package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.features.face.FaceCoordinator

// ==================== Photo Upload ====================

/**
 * Uploads the captured photo together with the recorded video segments.
 * [isAuto] tells whether the capture was automatic or manual.
 */
internal suspend fun uploadCapturedPhoto(
        coordinator: FaceCoordinator,
        bitmap: Bitmap,
        segmentPaths: List<String>,
        isAuto: Boolean
) {
    // The bitmap, segment paths and isAuto flag go to the upload manager unchanged.
    coordinator.uploadManager.uploadFace(bitmap, segmentPaths, isAuto)
}

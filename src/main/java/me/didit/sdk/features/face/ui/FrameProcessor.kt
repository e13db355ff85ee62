package me.didit.sdk.features.face.ui

import android.graphics.Bitmap
import me.didit.sdk.core.ml.VideoSegmentRecorder
import me.didit.sdk.features.face.detection.FaceDetectionManager

/**
 * Feeds each camera frame to the video recorder and then to the face detection manager.
 */
internal class FrameProcessor(
        private val videoRecorder: VideoSegmentRecorder,
        private val detectionManager: FaceDetectionManager
) : (Bitmap, Long, Float, Float, Int) -> Unit {
    override fun invoke(
            bitmap: Bitmap,
            timestamp: Long,
            yawAnchor: Float,
            topAnchor: Float,
            yawSign: Int
    ) {
        // Recording comes first, so the recorder sees each frame before detection does, and both
        // get the same bitmap.
        videoRecorder.processFrame(bitmap)
        detectionManager.processFrame(bitmap, timestamp, yawAnchor, topAnchor, yawSign)
    }
}

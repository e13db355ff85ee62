/*
 * Per-frame camera callback. It hands each bitmap, with its timestamp, x, y and rotation values,
 * to the document detector, then passes the same bitmap to the video segment recorder.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import me.didit.sdk.core.ml.DocumentDetectionManager
import me.didit.sdk.core.ml.VideoSegmentRecorder

internal class DocumentFrameProcessor(

    private val detectionManager: DocumentDetectionManager,
    private val videoRecorder: VideoSegmentRecorder

) : (Bitmap, Long, Float, Float, Int) -> Unit {

    override fun invoke(bitmap: Bitmap, timestamp: Long, x: Float, y: Float, rotation: Int) {
        detectionManager.processFrame(bitmap, timestamp, x, y, rotation)
        // Feed frame to the video segment recorder
        videoRecorder.processFrame(bitmap)
    }
}

package me.didit.sdk.features.document

import android.graphics.Bitmap

/**
 * Result of a document scanning session.
 */
data class CapturedDocument(
    val image: Bitmap,
    val displayImage: Bitmap?,
    val frontCameraImage: Bitmap?,
    val videoSegments: List<ByteArray>,
    val captureData: ByteArray,
    val fileHash: String,
)

/*
 * Holds one detected document box with its confidence, and derives its aspect ratio, its
 * orientation and whether it fills nearly the whole video frame.
 */
package me.didit.sdk.core.ml

/**
 * Document bounding box with detection confidence
 */
data class DocumentDetectionResult(
    val originX: Float,
    val originY: Float,
    val width: Float,
    val height: Float,
    val confidence: Float
) {
    /**
     * A height of zero or less yields 0 instead of dividing by zero.
     */
    val aspectRatio: Float
        get() = if (height > 0) width / height else 0f

    val isVertical: Boolean
        get() = height > width

    fun coversEntireFrame(videoWidth: Float, videoHeight: Float): Boolean {
        val videoArea = videoWidth * videoHeight
        val docArea = width * height
        // The box must cover more than 90% of the frame. For example, an 1800x1000 box in a
        // 1920x1080 frame covers about 86.8%, so the result is false. A frame with zero area
        // always gives false.
        return videoArea > 0 && (docArea / videoArea) > 0.90f
    }
}

package me.didit.sdk.features.face.detection

import android.graphics.RectF

data class FaceDetectionResult(
    val boundingBox: RectF,
    val confidence: Float,
    val keypoints: List<FaceKeypoint>
) {
    /**
     * Whether the face bounding box covers the full frame (invalid detection).
     */
    fun coversEntireFrame(videoWidth: Float, videoHeight: Float): Boolean {
        // Both sides must exceed 90%, e.g. in a 640x480 frame the box must be wider than 576 and
        // taller than 432; a tall but narrow box passes.
        return boundingBox.height() > videoHeight * 0.9f &&
               boundingBox.width() > videoWidth * 0.9f
    }

    /**
     * Validate detection for capture. Invalid when:
     * - Coverage above threshold, OR
     * - Portrait boxes (height > width), OR
     * - Anchored-at-top boxes with near-full height in a portrait frame
     */
    fun isInvalidForCapture(videoWidth: Float, videoHeight: Float): Boolean {
        if (coversEntireFrame(videoWidth, videoHeight)) return true
        // Only strictly taller-than-wide boxes are rejected; a square box passes.
        if (boundingBox.height() > boundingBox.width()) return true
        // In a 1280-high portrait frame the margin is 256, so a box starting above y=256 and
        // taller than 1024 is rejected.
        val topMargin = videoHeight * 0.2f
        val isAnchoredTop = boundingBox.top < topMargin
        val isFullHeight = boundingBox.height() > videoHeight - topMargin
        return isAnchoredTop && isFullHeight && videoHeight > videoWidth
    }

    /**
     * Fraction of the frame area covered by the face bounding box. Returns 0 for a zero or
     * degenerate frame instead of dividing by zero.
     */
    fun areaPercentage(videoWidth: Float, videoHeight: Float): Float {
        if (videoWidth <= 0f || videoHeight <= 0f) return 0f
        // Example: a 200x200 box in a 400x800 frame gives 0.125. The result is not clamped.
        return (boundingBox.width() * boundingBox.height()) / (videoWidth * videoHeight)
    }

    /**
     * Normalized (0–1) center of the face bounding box. Returns (0, 0) for a zero or degenerate frame
     * so the result is never `Infinity`/`NaN`.
     */
    fun normalizedCenter(videoWidth: Float, videoHeight: Float): Pair<Float, Float> {
        if (videoWidth <= 0f || videoHeight <= 0f) return 0f to 0f
        return (boundingBox.centerX() / videoWidth) to (boundingBox.centerY() / videoHeight)
    }
}

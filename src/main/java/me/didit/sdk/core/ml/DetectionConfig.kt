/*
 * Holds the counts, stability threshold, minimum stable time and window size for document
 * auto-capture, with two presets. ID_CARD asks for more position and quality hits, a tighter
 * threshold, a longer stable time and a larger window than PASSPORT.
 */
package me.didit.sdk.core.ml

/**
 * Detection configuration based on document type
 */
data class DetectionConfig(
    val requiredPositionCount: Int,
    val requiredQualityCount: Int,
    val stabilityThreshold: Float,
    val minimumStableTime: Double,
    val stabilityWindowSize: Int
) {
    companion object {
        val ID_CARD = DetectionConfig(
            requiredPositionCount = 8,
            requiredQualityCount = 6,
            stabilityThreshold = 0.020f,
            minimumStableTime = 1.2,
            stabilityWindowSize = 6
        )

        val PASSPORT = DetectionConfig(
            requiredPositionCount = 5,
            requiredQualityCount = 4,
            stabilityThreshold = 0.035f,
            minimumStableTime = 0.8,
            stabilityWindowSize = 4
        )
    }
}

/*
 * Fixed fractional bounds for horizontal and vertical position.
 */
package me.didit.sdk.features.face.detection

object FaceRange {
    val xMin = 0.34f
    val xMax = 0.65999997f
    private val yCenter = 0.46f
    /**
     * Gives yMin 0.22 and yMax 0.70.
     */
    val yMin = yCenter - 0.24f
    val yMax = yCenter + 0.24f
}

/*
 * Holds one labeled facial landmark as x and y coordinates, with companion constants giving each
 * landmark's index.
 */
package me.didit.sdk.features.face.detection

data class FaceKeypoint(
    val x: Float,
    val y: Float,
    val label: String
) {
    companion object {
        // Keypoint indices
        const val RIGHT_EYE_INDEX = 0
        const val LEFT_EYE_INDEX = 1
        const val NOSE_TIP_INDEX = 2
        const val MOUTH_CENTER_INDEX = 3
        const val RIGHT_EAR_INDEX = 4
        const val LEFT_EAR_INDEX = 5
    }
}

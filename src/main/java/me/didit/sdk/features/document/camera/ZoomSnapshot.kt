package me.didit.sdk.features.document.camera

import android.graphics.Bitmap

/** The zoom levels offered, as multipliers of the baseline ratio; those the camera can't reach are dropped. */
internal val ZOOM_MULTIPLIER_CANDIDATES: List<Double> = listOf(0.5, 1.0, 2.0)

/** A still of the preview shown over a zoom change; it shows while blurred and fades out when sharp again. */
data class ZoomSnapshot(val bitmap: Bitmap, val isBlurred: Boolean) {
    val isVisible: Boolean get() = isBlurred
}

package me.didit.sdk.features.idmethods

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Encodes the captured selfie for the ID-lookup endpoint.
 *
 * Downscales to a 1280px long edge and JPEG-compresses at quality 90, then base64-encodes.
 */
internal object SelfieEncoder {
    const val MAX_EDGE_PX = 1280
    const val JPEG_QUALITY = 90

    /** Returns the base64 JPEG of [bitmap] downscaled so its long edge is at most [MAX_EDGE_PX]. */
    fun encode(bitmap: Bitmap): String {
        val scaled = downscale(bitmap)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // Only the copy made by downscale is recycled. When no scaling was needed the caller's own
        // bitmap comes back and must stay usable.
        if (scaled !== bitmap) scaled.recycle()
        // NO_WRAP keeps the base64 on one line with no inserted line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Scales [bitmap] so its longest edge does not exceed [MAX_EDGE_PX]; never upscales. */
    fun downscale(bitmap: Bitmap): Bitmap {
        val longEdge = max(bitmap.width, bitmap.height)
        if (longEdge <= MAX_EDGE_PX || longEdge == 0) return bitmap
        val ratio = MAX_EDGE_PX.toFloat() / longEdge
        // For example, 4000x3000 gives ratio 0.32 and becomes 1280x960. coerceAtLeast(1) stops a
        // very thin image from rounding to a zero dimension, e.g. 5000x1 (1 x 0.256 rounds to 0).
        val width = (bitmap.width * ratio).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * ratio).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}

// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.vision.core

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import kotlin.math.abs

/**
 * The plain detection both detectors report: the border colour is the mean of the outermost
 * pixels; a pixel differs when its channels together differ from it by more than [THRESHOLD]; the
 * box bounds the differing pixels (sampled on a grid of about [GRID] steps a side), its score is
 * the share of sampled pixels inside it that differ, and [centroidX] is the differing pixels'
 * mean x (as a share of the image width). Null when under [MIN_PIXELS] pixels differ.
 */
class PlainDetection private constructor(val box: RectF, val score: Float, val centroidX: Float) {
    companion object {
        const val THRESHOLD = 96
        const val GRID = 160
        const val MIN_PIXELS = 16

        fun of(bitmap: Bitmap): PlainDetection? {
            val w = bitmap.width
            val h = bitmap.height
            if (w < 3 || h < 3) return null
            val step = maxOf(1, minOf(w, h) / GRID)
            val border = borderColour(bitmap, step)
            var left = w; var top = h; var right = -1; var bottom = -1
            var count = 0; var sumX = 0L
            val hits = ArrayList<Long>()
            for (y in 0 until h step step) for (x in 0 until w step step) {
                if (differs(bitmap.getPixel(x, y), border)) {
                    count++; sumX += x
                    hits += (x.toLong() shl 32) or y.toLong()
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
            if (count < MIN_PIXELS) return null
            val sampled = ((right - left) / step + 1) * ((bottom - top) / step + 1)
            return PlainDetection(
                RectF(left.toFloat(), top.toFloat(), (right + 1).toFloat(), (bottom + 1).toFloat()),
                count.toFloat() / sampled,
                sumX.toFloat() / count / w,
            )
        }

        private fun borderColour(bitmap: Bitmap, step: Int): IntArray {
            val sum = IntArray(3)
            var n = 0
            fun add(c: Int) { sum[0] += Color.red(c); sum[1] += Color.green(c); sum[2] += Color.blue(c); n++ }
            for (x in 0 until bitmap.width step step) { add(bitmap.getPixel(x, 0)); add(bitmap.getPixel(x, bitmap.height - 1)) }
            for (y in 0 until bitmap.height step step) { add(bitmap.getPixel(0, y)); add(bitmap.getPixel(bitmap.width - 1, y)) }
            return IntArray(3) { sum[it] / n }
        }

        private fun differs(c: Int, border: IntArray): Boolean =
            abs(Color.red(c) - border[0]) + abs(Color.green(c) - border[1]) + abs(Color.blue(c) - border[2]) > THRESHOLD
    }
}

package me.didit.sdk.core.ml

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.abs

/**
 * Analyzes the quality of a captured image based on brightness, blur, and glare.
 */
internal object ImageQualityAnalyzer {

    // Fraction of the detection rect trimmed from each side before analysis
    private const val ANALYSIS_INSET = 0.2f
    
    // Brightness thresholds
    private const val OVEREXPOSURE_MAX = 0.10f      // Max 10% overexposed pixels
    private const val GLARE_MAX_RATIO = 0.15f       // Max 15% glare pixels
    private const val GLARE_PIXEL_THRESHOLD = 248   // Luminance counted as glare
    private const val BRIGHTNESS_MIN = 40f          // Min average brightness
    private const val BRIGHTNESS_MAX = 230f         // Max average brightness
    private const val CONTRAST_MIN = 0.4f
    private const val EDGE_STRENGTH_MIN = 10f
    
    // Blur threshold (variance of Laplacian)
    private const val BLUR_THRESHOLD = 50f           // Minimum acceptable sharpness
    /**
     * Compared against blurScore / BLUR_THRESHOLD, so 0.15 means a raw Laplacian variance of 7.5
     * and the severe level 0.08 means 4.
     */
    private const val BLUR_SCORE_THRESHOLD = 0.15f   // Minimum normalized blur score to pass
    private const val SEVERE_BLUR_THRESHOLD = 0.08f  // Extremely blurry images
    
    // Minimum weighted quality score to pass
    private const val MIN_CONFIDENCE = 40f
    
    // Quality score weights
    private const val BLUR_WEIGHT = 0.25f
    /**
     * Together with BLUR_WEIGHT these weights sum to 1.0, so the weighted score spans 0..100.
     */
    private const val BRIGHTNESS_WEIGHT = 0.20f
    private const val EDGE_WEIGHT = 0.15f
    private const val CONTRAST_WEIGHT = 0.15f
    private const val OVEREXPOSURE_WEIGHT = 0.10f
    private const val GLARE_WEIGHT = 0.15f

    // "Too dark" only when there's little lit document-like material: a frame
    // with enough pixels at or above LIT_SUBSTRATE_VALUE counts as lit.
    private const val LIT_SUBSTRATE_VALUE = 150f
    /**
     * The comparison is strict, so exactly 15% lit pixels doesn't count as lit.
     */
    private const val LIT_SUBSTRATE_RATIO_MIN = 0.15f  // >15% lit → material present
    // Average brightness above which the frame counts as lit enough.
    private const val LOW_LIGHT_FLOOR = 90f
    
    /**
     * Analyzes a bitmap and returns a quality result.
     * 
     * @param bitmap The image to analyze
     * @param detectionRect The detected document bounds (analyzes only this region)
     */
    fun analyze(bitmap: Bitmap, detectionRect: Rect): QualityResult {
        // Extract document region with inset to avoid edge artifacts
        val insetX = (detectionRect.width() * ANALYSIS_INSET).toInt()
        // Example: a 1000x600 rect loses 200 px on the left and right and 120 px on the top and
        // bottom, leaving the central 600x360.
        val insetY = (detectionRect.height() * ANALYSIS_INSET).toInt()
        // Clamped to the bitmap so getPixels stays in bounds. A rect mostly off-frame can come out
        // empty or inverted, and the size check below rejects it.
        val safeRect = Rect(
            maxOf(0, detectionRect.left + insetX),
            maxOf(0, detectionRect.top + insetY),
            minOf(bitmap.width, detectionRect.right - insetX),
            minOf(bitmap.height, detectionRect.bottom - insetY)
        )
        
        // Requiring at least 3x3 gives the Laplacian loops an interior pixel. Smaller or negative
        // regions fail as PLACE_DOCUMENT with all metrics zero.
        if (safeRect.width() <= 2 || safeRect.height() <= 2) {
            return QualityResult(
                isGood = false,
                confidence = 0f,
                avgBrightness = 0f,
                blurScore = 0f,
                glareRatio = 0f,
                overexposedRatio = 0f,
                contrastScore = 0f,
                edgeStrength = 0f,
                issue = InstructionMessage.PLACE_DOCUMENT
            )
        }

        // Row-major with stride equal to the region width, matching the y * width + x indexing
        // below.
        val pixels = IntArray(safeRect.width() * safeRect.height())
        bitmap.getPixels(pixels, 0, safeRect.width(), safeRect.left, safeRect.top, safeRect.width(), safeRect.height())
        
        // Calculate all quality metrics
        val brightnessResult = analyzeBrightness(pixels)
        val blurScore = analyzeBlur(pixels, safeRect.width(), safeRect.height())
        val glareRatio = analyzeGlare(pixels)
        val contrastScore = analyzeContrast(pixels)
        // In the weighted score, edgeScore earns full credit at 20 and contrastScore at 0.4. A
        // blurScore of 25 normalizes to 0.5, worth 12.5 points.
        val edgeScore = analyzeEdgeStrength(pixels, safeRect.width(), safeRect.height())
        
        // Normalize blur score (good > 50)
        val blurNormalized = minOf(1.0f, blurScore / BLUR_THRESHOLD)
        
        // Calculate weighted quality score (0-100)
        val qualityScore = (
            blurNormalized * BLUR_WEIGHT +
            (if (brightnessResult.average in BRIGHTNESS_MIN..BRIGHTNESS_MAX) 1f else 0f) * BRIGHTNESS_WEIGHT +
            minOf(1.0f, edgeScore / 20f) * EDGE_WEIGHT +
            minOf(1.0f, contrastScore / 0.4f) * CONTRAST_WEIGHT +
            (if (brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX) 1f else 0f) * OVEREXPOSURE_WEIGHT +
            (if (glareRatio <= GLARE_MAX_RATIO) 1f else 0f) * GLARE_WEIGHT
        ) * 100f
        
        // Enough light when above the floor, or when enough of the frame is lit.
        val notTooDark = brightnessResult.average > LOW_LIGHT_FLOOR || brightnessResult.litSubstrateRatio > LIT_SUBSTRATE_RATIO_MIN
        // Determine pass/fail
        // Hard failures: too dark, overexposed (blown whites), too blurry, too much glare
        val passed = qualityScore > MIN_CONFIDENCE &&
            notTooDark &&
            brightnessResult.overexposedRatio <= OVEREXPOSURE_MAX &&
            blurNormalized >= BLUR_SCORE_THRESHOLD &&
            glareRatio <= GLARE_MAX_RATIO
        
        // The issue is picked only on failure. Severe blur wins only when average brightness
        // exceeds 100, so a dim, very blurry frame without enough lit pixels reports TOO_DARK
        // instead.
        val issue = if (passed) null else determineIssue(
            blurNormalized, brightnessResult.average, brightnessResult.overexposedRatio, glareRatio, notTooDark
        )
        
        return QualityResult(
            isGood = passed,
            confidence = qualityScore,
            avgBrightness = brightnessResult.average,
            blurScore = blurNormalized,
            glareRatio = glareRatio,
            overexposedRatio = brightnessResult.overexposedRatio,
            contrastScore = contrastScore,
            edgeStrength = edgeScore,
            issue = issue
        )
    }
    
    /**
     * Determines the most important quality issue to show the user.
     * Priority order: severe blur > too dark > overexposed > blur > glare
     */
    private fun determineIssue(
        blurScore: Float,
        avgBrightness: Float,
        overexposedRatio: Float,
        glareRatio: Float,
        notTooDark: Boolean
    ): InstructionMessage {
        // Check severe blur first
        if (blurScore < SEVERE_BLUR_THRESHOLD && avgBrightness > 100) return InstructionMessage.BLURRY

        // Only flag too dark when dark AND not showing enough lit material.
        if (!notTooDark) return InstructionMessage.TOO_DARK
        
        // Check overexposed (blown highlights)
        if (overexposedRatio > OVEREXPOSURE_MAX) return InstructionMessage.TOO_BRIGHT
        
        // Check mild blur
        if (blurScore < BLUR_SCORE_THRESHOLD) return InstructionMessage.BLURRY
        
        // Check glare
        if (glareRatio > GLARE_MAX_RATIO) return InstructionMessage.GLARE
        
        // Reached when no hard check failed and only qualityScore <= MIN_CONFIDENCE did, e.g. low
        // contrast and weak edges.
        return InstructionMessage.HOLD_STILL
    }
    
    /**
     * Calculates brightness statistics for the image.
     */
    private fun analyzeBrightness(pixels: IntArray): BrightnessResult {
        // Summed in Double to keep precision over hundreds of thousands of pixels.
        var totalBrightness = 0.0
        var overexposedCount = 0
        var litSubstrateCount = 0

        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF

            // Rec. 601 luma weights sum to 1.0, so brightness stays within 0..255.
            val brightness = 0.299f * r + 0.587f * g + 0.114f * b
            totalBrightness += brightness

            // Only pixels at the very top of the luma range count as overexposed. The glare count
            // uses the lower 248 cutoff.
            if (brightness >= 255f) {
                overexposedCount++
            }
            if (brightness >= LIT_SUBSTRATE_VALUE) {
                litSubstrateCount++
            }
        }

        // Empty input yields zeros, though analyze never passes fewer than 9 pixels.
        val avg = if (pixels.isNotEmpty()) (totalBrightness / pixels.size).toFloat() else 0f
        val ratio = if (pixels.isNotEmpty()) overexposedCount.toFloat() / pixels.size else 0f
        val litRatio = if (pixels.isNotEmpty()) litSubstrateCount.toFloat() / pixels.size else 0f
        
        return BrightnessResult(avg, ratio, litRatio)
    }
    
    /**
     * Laplacian variance blur detection.
     * Higher values = sharper image, lower values = blurrier.
     */
    private fun analyzeBlur(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f
        
        var sum = 0.0
        var sumSq = 0.0
        var count = 0
        
        // Border pixels are skipped, so count is (width-2)*(height-2). A 3x3 region yields one
        // sample.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                // Only the green channel feeds the Laplacian, as an approximation of luminance.
                val center = (pixels[y * width + x] shr 8) and 0xFF
                val top = (pixels[(y - 1) * width + x] shr 8) and 0xFF
                val bottom = (pixels[(y + 1) * width + x] shr 8) and 0xFF
                val left = (pixels[y * width + (x - 1)] shr 8) and 0xFF
                val right = (pixels[y * width + (x + 1)] shr 8) and 0xFF
                
                // Laplacian: -4*center + neighbors
                val laplacian = (-4 * center + top + bottom + left + right).toDouble()
                sum += laplacian
                sumSq += laplacian * laplacian
                count++
            }
        }
        
        if (count == 0) return 0f
        
        val mean = sum / count
        // E[x^2] - mean^2 can dip slightly below zero from rounding, hence the abs below.
        val variance = (sumSq / count) - (mean * mean)
        
        return abs(variance.toFloat())
    }
    
    /**
     * Detects glare (bright spots) in the image.
     */
    private fun analyzeGlare(pixels: IntArray): Float {
        var glarePixels = 0
        
        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            // Truncated to Int before the 248 comparison, so a luma of 247.9 is not glare.
            val brightness = (0.299f * r + 0.587f * g + 0.114f * b).toInt()
            
            if (brightness >= GLARE_PIXEL_THRESHOLD) {
                glarePixels++
            }
        }
        
        return if (pixels.isNotEmpty()) glarePixels.toFloat() / pixels.size else 0f
    }
    
    /**
     * Calculates contrast score.
     */
    private fun analyzeContrast(pixels: IntArray): Float {
        var minBrightness = 255f
        var maxBrightness = 0f
        
        for (pixel in pixels) {
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            val brightness = 0.299f * r + 0.587f * g + 0.114f * b
            
            if (brightness < minBrightness) minBrightness = brightness
            if (brightness > maxBrightness) maxBrightness = brightness
        }
        
        // This is the range between the single darkest and brightest pixels, so one black and one
        // white outlier give 1.0.
        return (maxBrightness - minBrightness) / 255f
    }
    
    /**
     * Calculates edge strength as the mean absolute Laplacian.
     */
    private fun analyzeEdgeStrength(pixels: IntArray, width: Int, height: Int): Float {
        if (width < 3 || height < 3) return 0f
        
        var totalEdge = 0.0
        var count = 0
        
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val center = (pixels[y * width + x] shr 8) and 0xFF
                val top = (pixels[(y - 1) * width + x] shr 8) and 0xFF
                val bottom = (pixels[(y + 1) * width + x] shr 8) and 0xFF
                val left = (pixels[y * width + (x - 1)] shr 8) and 0xFF
                val right = (pixels[y * width + (x + 1)] shr 8) and 0xFF
                
                // Same kernel as analyzeBlur, but this takes the mean of absolute responses rather
                // than their variance.
                val edgeStrength = (-4 * center + top + bottom + left + right).toDouble()
                totalEdge += abs(edgeStrength)
                count++
            }
        }
        
        return if (count > 0) (totalEdge / count).toFloat() else 0f
    }
    
    /**
     * Internal brightness analysis result.
     */
    private data class BrightnessResult(
        val average: Float,
        val overexposedRatio: Float,
        /** Fraction of bright pixels (>= LIT_SUBSTRATE_VALUE). */
        val litSubstrateRatio: Float
    )
}

package me.didit.sdk.core.ml

/**
 * Result of quality assessment.
 */
data class QualityResult(
    val isGood: Boolean,
    val confidence: Float,
    val avgBrightness: Float,
    val blurScore: Float,
    val glareRatio: Float,
    val overexposedRatio: Float,
    val contrastScore: Float,
    val edgeStrength: Float,
    val issue: InstructionMessage? = null
)

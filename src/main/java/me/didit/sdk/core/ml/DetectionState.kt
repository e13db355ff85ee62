/*
 * Lists the auto-capture states as a sealed hierarchy, so a when over them can be exhaustive.
 * Detected carries a closeness score, and Error says whether to fall back to manual capture.
 */
package me.didit.sdk.core.ml

/**
 * Document detection states for auto-capture
 */
sealed class DetectionState {
    data object Loading : DetectionState()
    data object NoDocument : DetectionState()
    data class Detected(val closenessScore: Float) : DetectionState()
    data object Aligned : DetectionState()
    data object Ready : DetectionState()
    data object Scanning : DetectionState()
    data object Captured : DetectionState()
    data class Error(val fallbackToManual: Boolean) : DetectionState()
}

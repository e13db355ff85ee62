package me.didit.sdk.core.ml

/** Whether a detected document held still over the recent frames. */
internal sealed class StabilityResult {
    /** Fewer frames than [required] have been seen; [collected] so far. */
    data class NeedMoreFrames(val collected: Int, val required: Int) : StabilityResult()

    /** The largest change, as a fraction of the frame size, stayed under the threshold. */
    data class Stable(val maxRelativeChange: Float) : StabilityResult()

    /** The box moved at least the threshold; [maxRelativeChange] is the largest change seen. */
    data class Unstable(val maxRelativeChange: Float) : StabilityResult()
}

package me.didit.sdk.core.ml

/**
 * Collects per-frame ML inference latencies (ms) and summarizes them as
 * p50/p95 per window.
 */
internal class InferenceLatencySampler(private val capacity: Int = 900) {

    data class Summary(val p50Ms: Float, val p95Ms: Float, val samples: Int)

    private val lock = Any()
    private val samplesMs = ArrayList<Float>(capacity)

    /** Record one inference latency, capped at [capacity] per window. */
    fun record(ms: Float) {
        synchronized(lock) {
            // Samples past capacity are dropped until drain, so percentiles cover only the first
            // capacity frames of the window.
            if (samplesMs.size < capacity) samplesMs.add(ms)
        }
    }

    private fun percentile(sorted: List<Float>, p: Double): Float {
        // Nearest-rank index, clamped to the last element. With 10 samples, p50 is sorted[5] and
        // p95 is sorted[9].
        val idx = minOf(sorted.size - 1, (sorted.size * p).toInt())
        return sorted[idx]
    }

    /** Summarize + clear; null if nothing was recorded this window. */
    fun drain(): Summary? {
        synchronized(lock) {
            if (samplesMs.isEmpty()) return null
            val sorted = samplesMs.sorted()
            val summary = Summary(
                p50Ms = percentile(sorted, 0.50),
                p95Ms = percentile(sorted, 0.95),
                samples = sorted.size
            )
            samplesMs.clear()
            return summary
        }
    }

    /** Discard without summarizing. */
    fun reset() = synchronized(lock) { samplesMs.clear() }
}

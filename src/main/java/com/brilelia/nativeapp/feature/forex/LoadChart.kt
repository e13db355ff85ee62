package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.feature.spot.mergeLiveChartHistory
import com.brilelia.nativeapp.feature.spot.spotCandleBucket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private suspend fun ForexViewModel.loadChart(background: Boolean, before: ForexState, rev: Int) {
    // Background reloads leave the loading flag off so the current chart stays without a spinner.
    if (!background) mutable.update { it.copy(chartLoading = true) }
    try {
        val chart = readChart(before.selected, before.interval)
        // A changed revision means a newer request superseded this one, so its result is dropped.
        if (rev == revision) {
            val merged = mergeLiveChartHistory(
                mutable.value.chart?.candles.orEmpty(),
                chart.candles,
                spotCandleBucket(before.interval, SpotServerClock.now()) ?: 0L,
            )
            val stored = chart.copy(candles = merged)
            chartCache["${before.selected}:${before.interval}"] = stored
            // Caps the cache at 12 charts, removing from the front of the key order.
            while (chartCache.size > 12) chartCache.remove(chartCache.keys.first())
            mutable.update { it.copy(chart = stored, chartError = null) }
        }
    } catch (error: CancellationException) {
        // Rethrow cancellation so it isn't reported as a load error.
        throw error
    } catch (_: Exception) {
        if (rev == revision) mutable.update { it.copy(chartError = "Price history could not load. Retry.") }
    } finally {
        if (rev == revision) mutable.update { it.copy(chartLoading = false) }
    }
}

/*
 * Folds each emitted live price map into the view model's state inside a single update call.
 * Markets always take the new prices. The loaded pair's tick becomes the JSON reference only when
 * it passes the freshness checks, and it then drives the chart's latest candles through
 * liveSpotCandles. When no tick qualifies, the previous reference and chart are kept unchanged.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.LiveSpotPrice
import com.brilelia.nativeapp.data.withLivePrices
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class SpotLivePriceCollector(
    private val model: SpotViewModel,
) : FlowCollector<Map<String, LiveSpotPrice>> {
    override suspend fun emit(value: Map<String, LiveSpotPrice>) {
        model.mutable.update { state ->
            // Accept the loaded pair's tick only if it is recent and not older
            // than the current reference.
            val exactTick = value[state.pairId]
                ?.takeIf {
                    // A tick observed 3 s before server now has skew 3_000 and passes. A tick more
                    // than 2 s ahead, or more than 10 s old, is dropped.
                    val skew = SpotServerClock.now() - it.observedAt
                    // With no reference yet, the bound is 0, so any non-negative observedAt is
                    // accepted.
                    skew in -2_000L until 10_001L &&
                        it.observedAt >= (state.reference?.optLong("observedAt") ?: 0)
                }
            val reference = exactTick?.let {
                JSONObject()
                    .put("pairId", it.pairId)
                    .put("price", it.price.toPlainString())
                    .put("observedAt", it.observedAt)
                    .put("source", it.source)
            }
            val markets = state.markets.withLivePrices(value, SpotServerClock.now())
            val chart = state.chart
            // The tick's price becomes the live close and its observedAt the bucket time for the
            // candle update.
            val updatedChart = if (reference != null && chart != null) {
                val liveEnd = reference.money("price")
                val bucket = reference.optLong("observedAt")
                chart.copy(
                    candles = liveSpotCandles(
                        chart.candles,
                        state.interval,
                        liveEnd,
                        bucket,
                        SpotServerClock.now(),
                    ),
                )
            } else if (reference != null) {
                // Reached only when chart is null, so the chart stays null.
                null
            } else {
                chart
            }
            state.copy(
                markets = markets,
                reference = reference ?: state.reference,
                chart = updatedChart,
            )
        }
    }
}

/*
 * Fetches market rows from the public API, merges in the current live spot prices at server time,
 * and stores them unless the generation changed meanwhile.
 */
package com.brilelia.nativeapp.feature.spot

import com.brilelia.nativeapp.data.LiveSpotPrices
import com.brilelia.nativeapp.data.withLivePrices
import kotlinx.coroutines.flow.update

internal suspend fun SpotViewModel.fetchMarkets(revision: Int) {
    try {
        val latest = publicApi.markets()
        val merged = latest.rows.withLivePrices(
            LiveSpotPrices.prices.value,
            SpotServerClock.now(),
        )
        // Results from a superseded selection are discarded rather than overwriting newer markets.
        if (revision != generation) return
        mutable.update { it.copy(markets = merged) }
    } catch (_: Exception) {
        // A failed market sync is ignored.
    }
}

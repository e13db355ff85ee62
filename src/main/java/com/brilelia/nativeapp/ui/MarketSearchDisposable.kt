/*
 * Effect cleanup that, on dispose, calls stop and then stopFavorites on the given view model.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult

import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel

private class MarketSearchDisposable(
    private val model: MarketSearchViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.stop()
        model.stopFavorites()
    }
}

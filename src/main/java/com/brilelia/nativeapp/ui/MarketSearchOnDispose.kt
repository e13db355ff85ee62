/*
 * Acts as a disposable effect's cleanup, calling stop and then stopFavorites on the search model,
 * in that order.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel

@Suppress("FunctionNaming")
private class MarketSearchOnDispose(private val model: MarketSearchViewModel) : DisposableEffectResult {
    override fun dispose() {
        model.stop()
        model.stopFavorites()
    }
}

/*
 * Renders the market at a given index of a lazy list as an exchange row. A favorite tap calls
 * onFavorite with that market. A row tap goes through openSearchedMarket, which receives the
 * prefs, the onMarket callback and the shared recents state.
 */
package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.ui.design.ExchangeMarketRow

private class MarketSearchMarketItem(
    private val items: List<Market>,
    private val onFavorite: (Market) -> Unit,
    private val prefs: SharedPreferences,
    private val onMarket: (Market) -> Unit,
    private val recents: MutableState<List<Market>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val market = items[index]
        // Remembering the lambdas keeps the same instance across recompositions until one of the
        // listed keys changes.
        val onFavoriteClick = remember(onFavorite, market) { { onFavorite(market) } }
        val onClick = remember(prefs, onMarket, market) {
            { openSearchedMarket(market, prefs, onMarket, recents) }
        }
        // Every row from this item passes true as the second argument.
        ExchangeMarketRow(market, true, onFavoriteClick, onClick)
    }
}

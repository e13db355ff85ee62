/*
 * Renders one row of a lazy market list from an index: each call looks up the market, marks it as
 * a favorite when its symbol is in favorites, and connects the row's favorite and click callbacks.
 */
package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.ui.design.ExchangeMarketRow

@Suppress("FunctionNaming")
private class MarketSearchItemContent(
    private val items: List<Market>,
    private val favorites: List<String>,
    private val onFavorite: (String) -> Unit,
    private val prefs: SharedPreferences,
    private val onMarket: (Market) -> Unit,
    private val recentsState: MutableState<List<RecentPair>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items or the lookup throws.
        val market = items[index]
        ExchangeMarketRow(
            market = market,
            favorite = market.symbol in favorites,
            onFavorite = { onFavorite(market.symbol) },
            onClick = { selectMarket(prefs, onMarket, recentsState, market) },
        )
    }
}

/*
 * Builds the row content for a lazy list of markets, called with each item index.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.data.Market

/**
 * Each call marks the market as a favorite when its symbol is in favorites and renders
 * HomeMarketRow. The remember keys rebuild an action only when its callback or the market changes,
 * so recompositions reuse the same action objects.
 */
internal fun marketItemContent(
    items: List<Market>,
    favorites: List<String>,
    onFavorite: (String) -> Unit,
    onMarket: (Market) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val market = items[index]
    val isFavorite = market.symbol in favorites
    val onFavoriteItem = remember(onFavorite, market) { FavoriteSymbolAction(onFavorite, market) }
    val onMarketItem = remember(onMarket, market) { MarketSelectAction(onMarket, market) }
    HomeMarketRow(
        market = market,
        isFavorite = isFavorite,
        onFavorite = onFavoriteItem,
        onClick = onMarketItem,
    )
}

/*
 * Wraps a market so that a no-argument call passes its symbol to the favorite callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

@Suppress("FunctionNaming")
private class MarketListFavoriteAction(
    private val onFavorite: (String) -> Unit,
    private val market: Market,
) : () -> Unit {
    override fun invoke() { onFavorite(market.symbol) }
}

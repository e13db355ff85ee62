/*
 * No-argument callback that hands the captured market's symbol to onFavorite each time it is
 * invoked.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

internal class FavoriteSymbolAction(
    private val onFavorite: (String) -> Unit,
    private val market: Market,
) : () -> Unit {
    override fun invoke() {
        onFavorite(market.symbol)
    }
}

/*
 * Adapts a favorite toggle into a callback keyed by the market's symbol.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

private class FavoriteToggleAction(
    private val onFavorite: (String) -> Unit,
    private val market: Market,
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored, so both states send the same symbol.
     */
    override fun invoke(checked: Boolean) {
        onFavorite(market.symbol)
    }
}

/*
 * Binds a FavoritesViewModel into a (String) -> Unit callback that hands the model and each
 * received symbol to AuthenticatedExchangeAppToggleFavorite.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.FavoritesViewModel

private class ToggleFavoriteAction83_10(
    private val favoritesModel: FavoritesViewModel
) : (String) -> Unit {
    override fun invoke(symbol: String) {
        AuthenticatedExchangeAppToggleFavorite(
            favoritesModel,
            symbol,
        )
    }
}

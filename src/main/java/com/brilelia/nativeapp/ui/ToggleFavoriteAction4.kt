/*
 * Adapts favorite toggling to a one-string callback that forwards the item and the captured
 * FavoritesViewModel.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.FavoritesViewModel

private class ToggleFavoriteAction4(private val favoritesModel: FavoritesViewModel) : (String) -> Unit {
    /**
     * Passes the model first and then the item to AuthenticatedExchangeAppToggleFavorite.
     */
    override fun invoke(item: String) =
        AuthenticatedExchangeAppToggleFavorite(favoritesModel, item)
}

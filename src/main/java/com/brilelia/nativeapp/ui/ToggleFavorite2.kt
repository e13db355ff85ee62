/*
 * Exposes favorite toggling as a String callback that passes the captured favoritesModel and each
 * symbol along.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.FavoritesViewModel

private class ToggleFavorite2(
    private val favoritesModel: FavoritesViewModel,
) : (String) -> Unit {
    override fun invoke(symbol: String) = AuthenticatedExchangeAppToggleFavorite(favoritesModel, symbol)
}

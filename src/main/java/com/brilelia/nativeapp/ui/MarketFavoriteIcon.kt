/*
 * Draws one market's favorite star: filled and gold when the market's symbol is in favorites,
 * outlined and muted when it is not.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

private class MarketFavoriteIcon(
    private val favorites: List<String>,
    private val market: Market,
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (favorites.contains(market.symbol)) Icons.Outlined.Star else Icons.Outlined.StarBorder,
            contentDescription = "Favorite ${market.label}",
            Modifier.size(21.dp),
            tint = if (favorites.contains(market.symbol)) gold else muted,
        )
    }
}

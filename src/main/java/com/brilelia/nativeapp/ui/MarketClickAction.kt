/*
 * No-argument click handler that passes its captured market to onMarket.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

private class MarketClickAction(
    private val onMarket: (Market) -> Unit,
    private val market: Market,
) : () -> Unit {
    override fun invoke() {
        onMarket(market)
    }
}

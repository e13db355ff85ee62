/*
 * No-argument click callback that hands the captured market to onMarket each time it is invoked.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

internal class MarketSelectAction(
    private val onMarket: (Market) -> Unit,
    private val market: Market,
) : () -> Unit {
    override fun invoke() {
        onMarket(market)
    }
}

/*
 * Single-function accessor returning the id of a given market.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

private object MarketIdAccessor {
    fun get(market: Market): String = market.id
}

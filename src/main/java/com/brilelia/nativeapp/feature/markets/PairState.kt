/*
 * State for one Market: chart interval defaulting to "30m", optional order book and chart, one
 * loading flag, and separate book and chart errors.
 */
package com.brilelia.nativeapp.feature.markets

import com.brilelia.nativeapp.data.ChartSnapshot
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.data.OrderBook

data class PairState(
    val market: Market? = null,
    val interval: String = "30m",
    val book: OrderBook? = null,
    val chart: ChartSnapshot? = null,
    val loading: Boolean = false,
    val bookError: String? = null,
    val chartError: String? = null,
)

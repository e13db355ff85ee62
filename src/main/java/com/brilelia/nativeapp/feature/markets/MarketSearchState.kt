/*
 * Immutable market search state: query text, result rows, quote filter, and the current page out
 * of totalPages.
 */
package com.brilelia.nativeapp.feature.markets

import com.brilelia.nativeapp.data.Market

data class MarketSearchState(
    val query: String = "",
    val rows: List<Market> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val quote: String = "All",
    val page: Int = 0,
    val totalPages: Int = 0,
)

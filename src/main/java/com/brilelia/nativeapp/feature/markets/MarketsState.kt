/*
 * Immutable snapshot of market rows, search query, a quote filter defaulting to "All", loading and
 * error flags, update time and page counters.
 */
package com.brilelia.nativeapp.feature.markets

import com.brilelia.nativeapp.data.Market

data class MarketsState(
    val rows: List<Market> = emptyList(),
    val query: String = "",
    val quote: String = "All",
    val loading: Boolean = false,
    val error: String? = null,
    val updatedAt: Long? = null,
    val page: Int = 0,
    val totalPages: Int = 0,
)

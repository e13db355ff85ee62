/*
 * Immutable price snapshot for a base/quote pair, validated on construction.
 */
package com.brilelia.nativeapp.core.model

import java.math.BigDecimal

data class MarketQuote(
    val base: String,
    val quote: String,
    val last: BigDecimal,
    val changePercent: BigDecimal,
) {
    init {
        // Throws IllegalArgumentException for a blank symbol or a non-positive last price.
        // changePercent is not checked.
        require(base.isNotBlank() && quote.isNotBlank())
        require(last > BigDecimal.ZERO)
    }

    val pair: String
        get() = "$base/$quote"
}

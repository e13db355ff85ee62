/*
 * Describes a tradable market with its current price and display data.
 */
package com.brilelia.nativeapp.data

import java.math.BigDecimal

data class Market(
    val id: String,
    val symbol: String,
    val base: String,
    val quote: String,
    val price: BigDecimal,
    val change: BigDecimal,
    val high: String,
    val low: String,
    val volume: String,
    val icon: String = "",
) {
    /**
     * Shown as base/quote, such as BTC/INR.
     */
    val label: String get() = "$base/$quote"
}

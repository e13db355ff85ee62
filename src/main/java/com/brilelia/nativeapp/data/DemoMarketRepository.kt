/*
 * A fixed MarketRepository that serves four hard-coded quotes and never fetches anything.
 */
package com.brilelia.nativeapp.data

import com.brilelia.nativeapp.core.model.MarketQuote
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow

class DemoMarketRepository : MarketRepository {
    /**
     * Seeded once at construction and never updated here, so observers keep seeing the same four
     * quotes unless something else assigns the value.
     */
    override val quotes = MutableStateFlow(
        listOf(
            MarketQuote("BTC", "USDT", BigDecimal("80571.14"), BigDecimal("-1.74")),
            MarketQuote("ETH", "USDT", BigDecimal("2450.20"), BigDecimal("1.23")),
            MarketQuote("SOL", "USDT", BigDecimal("145.60"), BigDecimal("-0.45")),
            MarketQuote("USDT", "INR", BigDecimal("100.42"), BigDecimal("0.12")),
        ),
    )
}

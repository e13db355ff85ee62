/*
 * Holds one pair's trading limits and checks an order against them, returning the first failed
 * rule as a user message or null when all pass.
 */
package com.brilelia.nativeapp.feature.forex

import java.math.BigDecimal

internal data class ForexRules(
    val pair: String,
    val lot: BigDecimal,
    val tick: BigDecimal,
    val minimum: BigDecimal,
    val buy: Boolean,
    val sell: Boolean,
) {
    fun error(side: String, quantity: BigDecimal, price: BigDecimal, prices: List<BigDecimal> = emptyList()): String? {
        // Checks run in a fixed order: side enabled, lot step, tick step, then minimum value.
        if (side == "buy" && !buy || side == "sell" && !sell) return "Trading is disabled for this side."
        // A zero lot skips the step check; e.g. quantity 0.15 with lot 0.1 leaves 0.05 and fails.
        if (lot.signum() > 0 && quantity.remainder(lot).signum() != 0) {
            return "Amount must use steps of ${lot.stripTrailingZeros().toPlainString()} units."
        }
        if (prices.any { tick.signum() > 0 && it.remainder(tick).signum() != 0 }) {
            return "Order prices must use steps of ${tick.stripTrailingZeros().toPlainString()} USD."
        }
        // Notional value, e.g. 1000 units at 1.1 is 1100, compared against the minimum.
        return if (quantity.multiply(price) < minimum) {
            "Minimum order value is ${minimum.stripTrailingZeros().toPlainString()} USD."
        } else {
            null
        }
    }
}

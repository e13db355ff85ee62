/*
 * Pairs a price with a quantity, both exact BigDecimal values.
 */
package com.brilelia.nativeapp.ui

import java.math.BigDecimal

data class TradingLevel(val price: BigDecimal, val quantity: BigDecimal)

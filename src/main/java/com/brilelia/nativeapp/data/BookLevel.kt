/*
 * One order-book level, built from a [price, quantity] pair.
 */
package com.brilelia.nativeapp.data

import java.math.BigDecimal

data class BookLevel(val price: BigDecimal, val quantity: BigDecimal)

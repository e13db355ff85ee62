/*
 * A demo order whose total is recomputed on each read, e.g. 2 × 3.5 = 7.0.
 */
package com.brilelia.nativeapp.feature.preview

import java.math.BigDecimal

data class DemoOrder(
    val id: String,
    val symbol: String,
    val side: String,
    val type: String,
    val amount: BigDecimal,
    val price: BigDecimal,
) {
    val total: BigDecimal get() = amount.multiply(price)
}

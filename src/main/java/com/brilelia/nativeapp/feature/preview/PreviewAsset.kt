/*
 * A demo holding valued with locked plus available, e.g. (1.5 + 0.5) × 10 = 20.0.
 */
package com.brilelia.nativeapp.feature.preview

import java.math.BigDecimal

data class PreviewAsset(
    val symbol: String,
    val name: String,
    val available: BigDecimal,
    val locked: BigDecimal,
    val price: BigDecimal,
) {
    val value: BigDecimal get() = available.add(locked).multiply(price)
}

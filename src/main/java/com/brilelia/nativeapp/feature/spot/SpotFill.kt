/*
 * One fill event: pair, side, quantity and whether the order completed.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal

internal data class SpotFill(
    val pair: String,
    val side: String,
    val quantity: BigDecimal,
    val complete: Boolean
)

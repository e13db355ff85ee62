/*
 * Holds one live spot quote per pair, with its observation time and origin.
 */
package com.brilelia.nativeapp.data

import java.math.BigDecimal

data class LiveSpotPrice(
    val pairId: String,
    val symbol: String,
    val price: BigDecimal,
    val observedAt: Long,
    val source: String,
)

/*
 * Net amount in a currency, with optional fee and tds values and an estimated flag.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal

internal data class SpotReceipt(
    val net: BigDecimal,
    val currency: String,
    val fee: BigDecimal?,
    val tds: BigDecimal?,
    val estimated: Boolean
)

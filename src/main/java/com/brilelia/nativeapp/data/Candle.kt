/*
 * One chart bar: time in epoch seconds, plus open, high, low, close and volume.
 */
package com.brilelia.nativeapp.data

import java.math.BigDecimal

data class Candle(
    val time: Long,
    val open: BigDecimal,
    val high: BigDecimal,
    val low: BigDecimal,
    val close: BigDecimal,
    val volume: BigDecimal,
)

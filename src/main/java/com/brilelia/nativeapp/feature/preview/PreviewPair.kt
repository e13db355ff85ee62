/*
 * Market pair with price and change; label joins base/quote, symbol uses underscore.
 */
package com.brilelia.nativeapp.feature.preview

import java.math.BigDecimal

data class PreviewPair(val base: String, val quote: String, val price: BigDecimal, val change: BigDecimal) {
  val label: String get() = "$base/$quote"
  val symbol: String get() = "${base}_$quote"
}

/*
 * Holds one forex pair's quote and trading state, deriving its base currency and passing
 * executability checks to forexExecutable.
 */
package com.brilelia.nativeapp.feature.forex

import java.math.BigDecimal
import org.json.JSONObject

internal data class ForexInstrument(
    val pair: String,
    val pairId: String,
    val bid: BigDecimal,
    val ask: BigDecimal,
    val timestamp: Long,
    val open: Boolean,
    val enabled: Boolean,
    val digits: Int,
    val point: BigDecimal,
    val info: JSONObject?,
    val stats: JSONObject?,
    val reopensAt: String
) {
    /**
     * Text before the first underscore, e.g. EUR_USD gives EUR; a pair without one is returned
     * whole.
     */
    val base: String get() = pair.substringBefore('_')
    fun executable(now: Long) =
        forexExecutable(open, enabled, bid, ask, timestamp, now)
}

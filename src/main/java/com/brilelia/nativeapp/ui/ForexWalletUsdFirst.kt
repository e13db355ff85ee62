/*
 * Compares wallet balance rows by ranking the symbol USD as 0 and every other symbol as 1.
 */
package com.brilelia.nativeapp.ui

import org.json.JSONObject
import kotlin.comparisons.compareValues

// USD balances sort before all others.
internal class ForexWalletUsdFirst : Comparator<Any> {
  override fun compare(a: Any, b: Any): Int {
    // Two non-USD rows compare equal, so a stable sort keeps their order. Items that are not
    // JSONObject throw here.
    return compareValues(
      if ((a as JSONObject).optString("symbol") == "USD") 0 else 1,
      if ((b as JSONObject).optString("symbol") == "USD") 0 else 1,
    )
  }
}

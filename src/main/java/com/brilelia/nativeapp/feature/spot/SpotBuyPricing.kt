/*
 * Builds the review text shown before a buy, from a policy's per-USDT markup and the order's
 * amount and price.
 */
package com.brilelia.nativeapp.feature.spot

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

fun spotBuyPricingReview(policy: JSONObject?, amount: BigDecimal, price: BigDecimal): String {
    if (policy == null) return ""
    val markup = policy.optString("markupInr").toBigDecimalOrNull()
        ?: return "Buy charge unavailable. Refresh before submitting."
    val inclusivePrice = price.add(markup)
    val estimated = if (price.signum() > 0 && inclusivePrice.signum() > 0) {
        // Example: amount 100, price 90, markup 0.9 give rate 90.9 and net 100×90/90.9 =
        // 99.00990099, rounded down to 8 places.
        amount.multiply(price).divide(inclusivePrice, 8, RoundingMode.DOWN).toPlainString()
    } else {
        "—"
    }
    return "All-inclusive markup: ₹${markup.toPlainString()} / USDT\n" +
        "Effective rate at this price: ₹${inclusivePrice.toPlainString()} / net USDT\n" +
        "Estimated net: $estimated USDT\n" +
        "Charge deducted in USDT. No additional buy trading fee; ARSH payment and reward credits do not apply. " +
        "Matching uses your original price. Actual fills may vary. Resting/stop orders retain the accepted markup."
}

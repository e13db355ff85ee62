/*
 * Stateless helpers for the demo preview: checking typed order input against a demo balance,
 * picking a glass tier from device conditions, and filtering raw decimal text.
 */
package com.brilelia.nativeapp.feature.preview

import android.os.Build
import java.math.BigDecimal

internal fun demoOrderError(
    amount: String,
    price: String,
    available: BigDecimal,
    side: String,
): String? {
    // The integer part needs 1 to 24 digits and the dot is optional, so "5." passes but ".5" and
    // "-1" fail.
    val pattern = Regex("[0-9]{1,24}(\\.[0-9]{0,18})?")
    if (amount.isBlank()) return "Enter a valid amount"
    if (!amount.matches(pattern) || !price.matches(pattern)) {
        return "Enter a valid decimal amount and price"
    }
    val amountValue = amount.toBigDecimalOrNull() ?: return "Enter a valid amount"
    val priceValue = price.toBigDecimalOrNull() ?: return "Enter a valid price"
    if (amountValue.signum() <= 0 || priceValue.signum() <= 0) return "Amount and price must be greater than zero"
    // Precision counts every significant digit, so 20 integer plus 10 fraction digits pass the
    // pattern but fail here.
    if (amountValue.precision() > 24 || amountValue.scale() > 18 || priceValue.precision() > 24 || priceValue.scale() > 18) {
        return "Use at most 24 digits and 18 decimal places"
    }
    // A buy spends quote currency (amount * price); a sell spends the base amount.
    val demand = if (side == "Buy") amountValue.multiply(priceValue) else amountValue
    // Buying 2 at 3.5 needs 7.0, so an available balance of 5 is rejected.
    if (demand > available) return "Amount exceeds the demo available balance"
    return null
}

internal fun glassTier(
    sdk: Int,
    lowRam: Boolean,
    reducedTransparency: Boolean,
    powerSave: Boolean,
): GlassTier = when {
    // Any constrained flag forces Opaque even on a newer SDK.
    lowRam || reducedTransparency || powerSave || sdk < Build.VERSION_CODES.S -> GlassTier.Opaque
    sdk < Build.VERSION_CODES.TIRAMISU -> GlassTier.Frosted
    else -> GlassTier.Optical
}

/**
 * For example, "1,5a.2" becomes "15.2".
 */
internal fun decimalInput(value: String): String =
    value
        .filter { it in '0'..'9' || it == '.' }
        .take(30)

/*
 * Picks a color for a live price by comparing each new price with the last one seen for its
 * symbol, keeping the last direction so the color holds while the price stays unchanged.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.positive
import java.math.BigDecimal

fun priceMovement(
    previous: BigDecimal,
    current: BigDecimal,
): Int {
    // A non-positive price on either side counts as no movement, so going from 0 to 5 reads as
    // unchanged.
    val canCompare = previous.signum() > 0 && current.signum() > 0
    val movement = if (canCompare) current.compareTo(previous) else 0
    return movement.coerceIn(-1, 1)
}

@Composable
fun rememberLivePriceColor(
    symbol: String,
    price: BigDecimal,
): Color {
    // Both states are keyed on the symbol, so switching symbols resets the known price and the
    // direction.
    val knownPrice = remember(symbol) { mutableStateOf(price) }
    val direction = remember(symbol) { mutableIntStateOf(0) }
    val movement = priceMovement(knownPrice.value, price)

    // The last non-zero direction is kept so the color stays until the price moves again.
    SideEffect {
        if (movement != 0) direction.intValue = movement
        knownPrice.value = price
    }

    return when (if (movement == 0) direction.intValue else movement) {
        1 -> positive
        -1 -> negative
        else -> ink
    }
}

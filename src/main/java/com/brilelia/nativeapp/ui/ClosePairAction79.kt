/*
 * Adapts the markets model's closePair to a no-argument callback; each invocation makes exactly
 * one call.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class ClosePairAction79(
    private val model: MarketsViewModel
) : () -> Unit {
    override fun invoke() {
        model.closePair()
    }
}

/*
 * Adapts MarketsViewModel.interval into a (String) -> Unit, passing each received string straight
 * through.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class IntervalHandler(
    private val receiver: MarketsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = receiver.interval(value)
}

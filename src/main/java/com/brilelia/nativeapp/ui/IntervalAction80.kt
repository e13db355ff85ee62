/*
 * Exposes MarketsViewModel.interval as a (String) -> Unit callback and passes each received value
 * through unchanged.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class IntervalAction80(
    private val model: MarketsViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        model.interval(value)
    }
}

/*
 * Turns MarketsViewModel.refreshPair into a () -> Unit; every invocation triggers one refreshPair
 * call.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

internal class RefreshPairHandler(
    private val receiver: MarketsViewModel,
) : () -> Unit {
    override fun invoke() = receiver.refreshPair()
}

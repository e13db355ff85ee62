/*
 * Wraps the markets model's refreshPair in a no-argument callback, making one call per invocation.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class RefreshPairAction81(
    private val model: MarketsViewModel
) : () -> Unit {
    override fun invoke() {
        model.refreshPair()
    }
}

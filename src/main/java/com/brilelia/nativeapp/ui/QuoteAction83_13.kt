/*
 * Adapts MarketsViewModel.quote to a (String) -> Unit callback and forwards each quote string
 * unchanged.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class QuoteAction83_13(
    private val model: MarketsViewModel
) : (String) -> Unit {
    override fun invoke(quote: String) {
        model.quote(quote)
    }
}

/*
 * String callback that forwards each query unchanged to the view model's quote method.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel

private class MarketQuoteCallback(
    private val viewModel: MarketSearchViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.quote(query)
    }
}

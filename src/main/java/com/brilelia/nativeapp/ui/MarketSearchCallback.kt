/*
 * String callback that forwards each query unchanged to the view model's search method.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel

private class MarketSearchCallback(
    private val viewModel: MarketSearchViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}

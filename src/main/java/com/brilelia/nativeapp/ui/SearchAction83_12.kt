/*
 * Exposes MarketsViewModel.search as a (String) -> Unit callback and passes each query through
 * unchanged.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.markets.MarketsViewModel

private class SearchAction83_12(
    private val model: MarketsViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        model.search(query)
    }
}

/*
 * Turns a per-market content-type function into a lookup by index, reading the market at that
 * position in the captured list.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

private class MarketSearchMarketContentType(
    private val contentType: (Market) -> Any?,
    private val items: List<Market>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-market content-type function into an index-based one by first looking up the market
 * in items.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

@Suppress("FunctionNaming")
private class MarketSearchItemContentType(
    private val items: List<Market>,
    private val contentType: (Market) -> Any?,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a list index to a key by applying the supplied key function to the market at that index.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

@Suppress("FunctionNaming")
private class MarketSearchItemKey(
    private val items: List<Market>,
    private val key: (Market) -> String,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Produces the key for a list position by reading the market there and passing it to the key
 * function.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

@Suppress("FunctionNaming")
private class MarketSearchItemKeyB(
    private val items: List<Market>,
    private val key: (Market) -> String,
) : kotlin.jvm.functions.Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a per-market key function into a lookup by index into the captured list.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market

private class MarketSearchItemKey(
    private val key: (Market) -> Any,
    private val items: List<Market>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

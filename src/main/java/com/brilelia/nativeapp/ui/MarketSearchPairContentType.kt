/*
 * Maps a list index to the content type of the recent pair stored at that index.
 */
package com.brilelia.nativeapp.ui

private class MarketSearchPairContentType(
    private val contentType: (RecentPair) -> Any?,
    private val items: List<RecentPair>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

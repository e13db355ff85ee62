/*
 * Maps a list index to the content type of the item there; an out-of-range index throws.
 */
package com.brilelia.nativeapp.ui

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns a content-type function on items into one on indices, and an index out of range throws.
 */
package me.didit.sdk.features.document.components

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}

/*
 * Turns an item key function into an index lookup by reading items[p1].
 */
package me.didit.sdk.features.document.components

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
): (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}

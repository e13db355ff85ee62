/*
 * Gives the content type for a list index by looking up the UsState at that index and applying the
 * supplied function.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

private class StateListContentTypeAt(
    private val contentType: (UsState) -> Any?,
    private val items: List<UsState>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

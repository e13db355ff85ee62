/*
 * Maps a lazy-list index to the content type of the string there.
 */
package com.brilelia.nativeapp.ui

internal class NativeIdentityItemType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

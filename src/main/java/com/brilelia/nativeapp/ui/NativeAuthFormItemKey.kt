/*
 * Maps a lazy-list index to the key of the string there.
 */
package com.brilelia.nativeapp.ui

internal class NativeAuthFormItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

/**
 * Key of the row at the given index.
 */
private class StateListItemKeyAt(
    private val key: (UsState) -> Any,
    private val items: List<UsState>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

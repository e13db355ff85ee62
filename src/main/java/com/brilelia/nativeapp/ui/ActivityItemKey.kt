/*
 * Turns a per-activity key function into an index-based one through the item list.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountActivity

class ActivityItemKey(
    private val key: (AccountActivity) -> Any,
    private val items: List<AccountActivity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

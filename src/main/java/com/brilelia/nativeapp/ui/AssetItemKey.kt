/*
 * Resolves a lazy-list index to its asset, then applies the caller's key function.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountAsset

class AssetItemKey(
    private val key: (AccountAsset) -> Any,
    private val items: List<AccountAsset>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

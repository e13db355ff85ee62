/*
 * Wraps a per-asset content-type function so a lazy list can query it by index.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountAsset

class AssetItemContentType(
    private val contentType: (AccountAsset) -> Any?,
    private val items: List<AccountAsset>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

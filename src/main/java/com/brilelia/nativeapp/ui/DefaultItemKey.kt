/*
 * Item key function that always returns null, whatever item it receives.
 */
package com.brilelia.nativeapp.ui

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}

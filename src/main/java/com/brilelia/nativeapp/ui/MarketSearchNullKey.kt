/*
 * A key function that ignores its item and always returns null.
 */
package com.brilelia.nativeapp.ui

private object MarketSearchNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

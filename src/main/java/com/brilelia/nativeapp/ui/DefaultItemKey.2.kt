/*
 * Key function that ignores its item and always returns null.
 */
package com.brilelia.nativeapp.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

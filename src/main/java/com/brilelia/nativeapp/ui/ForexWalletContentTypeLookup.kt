/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.brilelia.nativeapp.ui

private fun forexWalletContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { i -> contentType(items[i]) }

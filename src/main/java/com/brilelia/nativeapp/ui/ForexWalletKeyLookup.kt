/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.brilelia.nativeapp.ui

private fun forexWalletKeyLookup(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { i -> key(items[i]) }

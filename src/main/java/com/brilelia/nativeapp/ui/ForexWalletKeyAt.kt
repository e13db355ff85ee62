/*
 * Turns an item-based key function into one looked up by list index.
 */
package com.brilelia.nativeapp.ui

internal fun ForexWalletKeyAt(
  key: (Any) -> Any,
  items: List<Any>,
): (Int) -> Any = { index ->
  key(items[index])
}

/*
 * Turns an item-based content-type function into one looked up by list index.
 */
package com.brilelia.nativeapp.ui

internal fun ForexWalletContentTypeAt(
  contentType: (Any) -> Any?,
  items: List<Any>,
): (Int) -> Any? = { index ->
  contentType(items[index])
}

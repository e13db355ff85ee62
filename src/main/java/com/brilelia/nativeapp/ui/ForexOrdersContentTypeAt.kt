/*
 * Turns an item-based content-type function into one looked up by list index, where an
 * out-of-range index throws.
 */
package com.brilelia.nativeapp.ui

internal fun ForexOrdersContentTypeAt(
  contentType: (Any) -> Any?,
  items: List<Any>,
): (Int) -> Any? = { index ->
  contentType(items[index])
}

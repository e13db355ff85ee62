/*
 * Content-type function that returns null for every item, whatever it holds.
 */
package com.brilelia.nativeapp.ui

internal object ForexOrdersNoContentType : (Any) -> Any? {
  override fun invoke(item: Any): Any? {
    return null
  }
}

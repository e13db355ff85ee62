/*
 * Supplies a content type of null for any item, whatever its value.
 */
package com.brilelia.nativeapp.ui

internal object DefaultItemContentType : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}

package com.brilelia.nativeapp.ui

/**
 * Returning null puts every balance row in the same reuse group.
 */
internal object ForexWalletNoContentType : (Any) -> Any? {
  override fun invoke(p1: Any): Any? {
    return null
  }
}

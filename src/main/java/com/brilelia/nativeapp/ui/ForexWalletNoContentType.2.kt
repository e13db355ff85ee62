/*
 * Supplies a content-type function that ignores its item and always returns null.
 */
package com.brilelia.nativeapp.ui

private fun forexWalletNoContentType(): (Any?) -> Any? = { null }

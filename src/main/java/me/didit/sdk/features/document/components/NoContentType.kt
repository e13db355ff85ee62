/*
 * A content-type function that returns null for any item, so no items are told apart.
 */
package me.didit.sdk.features.document.components

private object NoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}

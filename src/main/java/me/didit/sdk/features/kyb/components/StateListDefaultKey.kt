/*
 * Key function that returns null for every item, whatever is passed in.
 */
package me.didit.sdk.features.kyb.components

private object StateListDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

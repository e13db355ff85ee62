/*
 * A String callback that ignores its argument and does nothing.
 */
package me.didit.sdk.features.kyb.components

internal val EMPTY_STRING_HANDLER: (String) -> Unit = {}

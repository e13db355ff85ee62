/*
 * No-argument callback that clears the field by sending an empty string to the text-change
 * callback.
 */
package me.didit.sdk.features.kyb.components

private class SearchFieldClearAction(
    private val onTextChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = onTextChange("")
}

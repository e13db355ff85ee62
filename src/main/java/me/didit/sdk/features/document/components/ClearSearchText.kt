/*
 * Clears the search text by sending an empty string to onTextChange.
 */
package me.didit.sdk.features.document.components

private class ClearSearchText(
    private val onTextChange: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onTextChange("")
    }
}

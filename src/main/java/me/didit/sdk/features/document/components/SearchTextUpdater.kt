/*
 * Writes each new text into the shared MutableState, which recomposes anything that reads that
 * state.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.MutableState

private class SearchTextUpdater(
    private val searchText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        searchText.value = text
    }
}

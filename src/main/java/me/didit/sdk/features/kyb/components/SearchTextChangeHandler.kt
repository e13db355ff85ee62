/*
 * Text-change callback that writes each new string into the held mutable state, replacing the
 * previous text.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.runtime.MutableState

private class SearchTextChangeHandler(
    private val searchTextState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        searchTextState.value = text
    }
}

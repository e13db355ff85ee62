/*
 * Renders one row of a lazy list of US states by index, marking the row selected when its code
 * matches and sending clicks to the selection callback.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.features.kyb.UsState

private class StateListItemContent(
    private val items: List<UsState>,
    private val selectedStateCode: String,
    private val onStateSelected: (UsState) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        // Only the selected code is uppercased before the comparison, so "ca" selects the row
        // whose code is "CA", while the row's own code is compared exactly as stored.
        StateListItem(
            state = state,
            isSelected = state.code == selectedStateCode.uppercase(),
            onClick = { onStateSelected(state) },
        )
    }
}

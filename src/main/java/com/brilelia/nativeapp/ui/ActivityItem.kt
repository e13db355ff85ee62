/*
 * Draws one activity row of a lazy list from the item at the given index, and tapping the row
 * stores that activity in the caller's shared selected state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brilelia.nativeapp.feature.account.AccountActivity

class ActivityItem(
    private val items: List<AccountActivity>,
    private val selected: MutableState<AccountActivity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val activity = items[index]
            NavigationRow(
                title = activity.type.replaceFirstChar { it.uppercase() },
                onClick = { selected.value = activity },
                detail = displayEventDate(activity.date)
            )
        }
    }
}

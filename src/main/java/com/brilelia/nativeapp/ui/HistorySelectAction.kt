/*
 * Click callback bound to one history row, and calling it marks that row as selected in the shared
 * state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.brilelia.nativeapp.feature.account.AccountHistoryRow

internal class HistorySelectAction(
    private val row: AccountHistoryRow,
    private val selected: MutableState<AccountHistoryRow?>
) : () -> Unit {
    override fun invoke() {
        selected.value = row
    }
}

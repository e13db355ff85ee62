/*
 * Resets forex account state whenever the customer session changes. Pending refresh and paging
 * flags are cleared and the account and write jobs are cancelled before a saved operation is read
 * for the new user. Shared state then loses all account lists and flags, and an account refresh
 * runs only if the view model is visible.
 */
package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.core.session.CustomerSession
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SessionCollector(private val viewModel: ForexViewModel) : FlowCollector<CustomerSession?> {
    override suspend fun emit(session: CustomerSession?) {
        viewModel.accountRefreshRequested = false
        viewModel.moreHistoryRequested = false
        viewModel.accountJob?.cancel()
        viewModel.writeJob?.cancel()
        // A null session leaves operation null, so recoverableOperation becomes false and
        // operationMessage becomes empty.
        viewModel.operation = session?.let { viewModel.store.read("forex-operation-${it.userId}") }
        // A new session drops every account list and status from the previous one.
        viewModel.mutable.update {
            it.copy(
                userSignedIn = session != null,
                positions = emptyList(),
                pendingOrders = emptyList(),
                orderHistory = emptyList(),
                closedTrades = emptyList(),
                nextCursor = "",
                accountLoading = false,
                historyLoading = false,
                loadingMoreHistory = false,
                recoverableOperation = viewModel.operation != null,
                operationMessage = viewModel.operation?.let(viewModel::operationLabel).orEmpty(),
                accountError = null,
                accountNotice = null,
            )
        }
        if (viewModel.visible) viewModel.refreshAccount()
    }
}

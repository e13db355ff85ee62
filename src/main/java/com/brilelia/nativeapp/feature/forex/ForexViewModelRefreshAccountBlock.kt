/*
 * Refreshes the forex account by firing four requests concurrently with the current session token:
 * wallet, pending orders, order history and transfers. Once all of them finish, it merges the
 * results into the view model's state in a single atomic update. If the session token changed
 * while the requests ran, the results are discarded.
 */
package com.brilelia.nativeapp.feature.forex

import com.brilelia.nativeapp.feature.spot.rows
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Returns immediately, without touching state, when there is no session token.
 */
internal suspend fun ForexViewModel.refreshAccount(loadMore: Boolean = false) {
    val token = sessions.getSession().value?.token ?: return
    coroutineScope {
        val walletDeferred = async { api.request(path = "forexTrade/wallet", private = true, expectedSessionToken = token) }
        val pendingDeferred = async { loadPending(token = token) }
        val historyDeferred = async { loadHistory(loadMore = loadMore, token = token) }
        val transfersDeferred = async { api.request(path = "forexTrade/wallet/transfers", private = true, expectedSessionToken = token) }
        // If the wallet or transfers request throws, coroutineScope cancels its siblings and
        // rethrows, so state stays unchanged; pending and history instead fall back to an empty
        // object.
        val walletResponse = walletDeferred.await()
        val pendingResponse = pendingDeferred.await()
        val historyResponse = historyDeferred.await()
        val transfersResponse = transfersDeferred.await()
        // Drop the result if the session changed while the requests were running
        val currentToken = sessions.getSession().value?.token ?: return@coroutineScope
        if (currentToken != token) return@coroutineScope
        // On load more, the new page is appended; otherwise fresh rows are prepended. distinctBy
        // keeps the first row per orderId, so state [A,B] plus fresh [C,A] gives [C,A,B].
        mutable.update { state ->
            val history = if (loadMore) {
                state.history + historyResponse.optJSONArray("data")?.rows().orEmpty()
            } else {
                historyResponse.optJSONArray("data")?.rows().orEmpty() + state.history
            }.distinctBy { it.optString("orderId") }
            // The cursor is replaced only when paging or when the old history held at most 50
            // rows, and a literal "null" counts as no cursor.
            state.copy(
                error = state.error?.takeUnless { it.startsWith("Forex account data") },
                wallet = walletResponse.optJSONArray("data")?.rows().orEmpty(),
                pending = pendingResponse.optJSONArray("data")?.rows().orEmpty(),
                transfers = transfersResponse.optJSONArray("data")?.rows().orEmpty(),
                history = history,
                nextCursor = if (loadMore || state.history.size <= 50) historyResponse.optString("nextCursor").takeUnless { it == "null" }.orEmpty() else state.nextCursor,
                loaded = true,
            )
        }
    }
}

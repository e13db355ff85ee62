/*
 * Builds the pending-order and order-history requests used by refreshAccount. Each one tries a
 * primary endpoint first, then a status-filtered fallback, and yields an empty JSONObject if both
 * throw. A wrapper delays and then runs a refresh.
 */
package com.brilelia.nativeapp.feature.forex

import kotlinx.coroutines.delay

internal suspend fun ForexViewModel.loadPending(token: String): org.json.JSONObject {
    return runCatching { api.request(path = "forexTrade/orders/pending", private = true, expectedSessionToken = token) }
        .getOrElse {
            runCatching { api.request(path = "forexTrade/orders?status=pending", private = true, expectedSessionToken = token) }
                .getOrDefault(org.json.JSONObject())
        }
}

internal suspend fun ForexViewModel.loadHistory(loadMore: Boolean, token: String): org.json.JSONObject {
    val historyPath = "forexTrade/orders/history"
    val historyQuery = mutableMapOf<String, Any?>()
    // The cursor is read from state at call time; with no entries, joinToString still adds its "?"
    // prefix, giving "forexTrade/orders/history?".
    if (loadMore) historyQuery["cursor"] = state.value.nextCursor
    return runCatching { api.request(path = historyPath + historyQuery.entries.joinToString("&", "?") { "${it.key}=${it.value}" }, private = true, expectedSessionToken = token) }
        .getOrElse {
            val fallbackPath = "forexTrade/orders"
            val fallbackQuery = mutableMapOf<String, Any?>()
            // status comes first, so paging yields e.g.
            // "forexTrade/orders?status=closed&cursor=abc".
            fallbackQuery["status"] = "closed"
            fallbackQuery.putAll(if (loadMore) mapOf("cursor" to state.value.nextCursor) else emptyMap())
            runCatching { api.request(path = fallbackPath + fallbackQuery.entries.joinToString("&", "?") { "${it.key}=${it.value}" }, private = true, expectedSessionToken = token) }
                .getOrDefault(org.json.JSONObject())
        }
}

internal suspend fun ForexViewModel.refreshAccountDelayed(loadMore: Boolean) {
    // Suspends one millisecond; cancelling during the delay skips the refresh.
    delay(1L)
    refreshAccount(loadMore)
}

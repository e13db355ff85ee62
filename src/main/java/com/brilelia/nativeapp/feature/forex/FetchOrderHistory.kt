/*
 * Fetches private order history in pages of fifty, tied to the given session token.
 */
package com.brilelia.nativeapp.feature.forex

import org.json.JSONObject

/**
 * The cursor is appended only when more is requested and nextCursor is not blank.
 */
private suspend fun ForexViewModel.fetchOrderHistory(more: Boolean, token: String): JSONObject = api.request("forexTrade/orderHistory?limit=50" + if (more && mutable.value.nextCursor.isNotBlank()) "&cursor=${mutable.value.nextCursor}" else "", private = true, expectedSessionToken = token)

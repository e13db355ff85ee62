/*
 * Requests pending orders as a private call tied to the given session token.
 */
package com.brilelia.nativeapp.feature.forex

import org.json.JSONObject

private suspend fun ForexViewModel.fetchPendingOrders(token: String): JSONObject = api.request("forexTrade/pendingOrders", private = true, expectedSessionToken = token)

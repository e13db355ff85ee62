/*
 * Joins the selected pair's trading room on the given socket, but only while both the revision and
 * the socket are still the view model's current ones. The connection is marked unverified first.
 * Guests send only a join. A session also sends userEmit with the pair's currency ids and then
 * reloads the account.
 */
package com.brilelia.nativeapp.feature.spot

import io.socket.client.Socket

import kotlinx.coroutines.flow.update

import org.json.JSONObject

internal suspend fun SpotViewModel.joinTrading(
    revision: Int,
    sock: Socket,
    session: JSONObject?
) {
    if (revision != generation || socket !== sock) return
    mutable.update {
        it.copy(
            connected = false,
            message = "Verifying trading connection…"
        )
    }
    // With no pair selected, the state is left disconnected and nothing is emitted.
    val pair = mutable.value.pair ?: return
    sock.emit(
        "join",
        JSONObject()
            .put("pairId", pair.getString("id"))
            .put("userId", session?.optString("userId") ?: "guest")
    )
    if (session == null) return
    sock.emit(
        "userEmit",
        JSONObject()
            .put("pairId", pair.getString("id"))
            .put("userId", session.optString("userId"))
            .put(
                "fromCurn",
                pair.getJSONObject("fromCurrency").optString("currencyId")
            )
            .put(
                "toCurn",
                pair.getJSONObject("toCurrency").optString("currencyId")
            )
    )
    account(revision)
}

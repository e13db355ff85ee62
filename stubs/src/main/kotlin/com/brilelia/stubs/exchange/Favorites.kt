// The exchange's spot favourites (watchlist): each signed-in account keeps an ordered list of pair
// symbols; setting adds or removes one known pair and answers with the whole list.
package com.brilelia.stubs.exchange

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Favorites(private val server: ExchangeServer) {
    /** Favourite pair symbols (e.g. "BTC_USDT") per account id, in the order they were added. */
    val pairs = ConcurrentHashMap<String, MutableList<String>>()

    init {
        server.get("v1/trade/spotFavorites") { call -> ok(JSONObject().put("data", list(server.accounts.user(call).id))) }
        server.post("v1/trade/spotFavorites/set") { call ->
            val user = server.accounts.user(call).id
            val pair = server.markets.market(pair = call.body.getString("pair")).pair
            val favorite = call.body.getBoolean("favorite")
            val list = pairs.getOrPut(user) { mutableListOf() }
            synchronized(list) {
                list.remove(pair)
                if (favorite) list.add(pair)
            }
            ok(JSONObject().put("data", list(user)).put("message", if (favorite) "Added to favorites." else "Removed from favorites."))
        }
    }

    private fun list(user: String): JSONArray = pairs[user].orEmpty().let { synchronized(it) { JSONArray(it.toList()) } }
}

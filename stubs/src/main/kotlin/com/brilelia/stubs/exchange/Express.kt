// The exchange's P2P pair list, read by express buy/sell (and P2P trading): every currency with an INR
// market, as "CRYPTO_INR", in one group per fiat currency.
package com.brilelia.stubs.exchange

import org.json.JSONArray
import org.json.JSONObject

class Express(private val server: ExchangeServer) {
    init {
        server.get("v1/p2p/getallPairs") {
            val pairs = JSONArray()
            server.markets.currencies().filter { it != "INR" && runCatching { server.markets.market(pair = "${it}_INR") }.isSuccess }
                .forEach { pairs.put(JSONObject().put("pair", "${it}_INR")) }
            ok(JSONObject().put("data", JSONArray().put(JSONObject().put("fiat", "INR").put("pairs", pairs))))
        }
    }
}

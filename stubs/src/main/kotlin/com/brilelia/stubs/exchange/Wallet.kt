// The exchange's wallet balances: each account holds a balance and an amount on hold per currency
// (every base and quote the markets list), valued in USD at the current market prices. Funding,
// trading and tests change them through [Wallet.credit].
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Wallet(private val server: ExchangeServer) {
    class Holding(var balance: BigDecimal = BigDecimal.ZERO, var hold: BigDecimal = BigDecimal.ZERO)

    /** Holdings per account id, then per currency symbol. */
    val holdings = ConcurrentHashMap<String, ConcurrentHashMap<String, Holding>>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
    }

    /** Adds [amount] (negative to take) to the account's available [symbol]; refuses to go below zero. */
    @Synchronized
    fun credit(userId: String, symbol: String, amount: BigDecimal): Holding {
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        val balance = holding.balance + amount
        if (balance.signum() < 0) throw Refusal("Insufficient $symbol balance.")
        holding.balance = balance
        return holding
    }

    /** The USD value of one [symbol], through its USDT market (INR through USDT_INR). */
    fun usd(symbol: String): BigDecimal = when (symbol) {
        "USDT" -> BigDecimal.ONE
        "INR" -> BigDecimal.ONE.divide(BigDecimal.valueOf(server.markets.market(pair = "USDT_INR").price), 12, RoundingMode.HALF_UP)
        else -> BigDecimal.valueOf(server.markets.market(pair = "${symbol}_USDT").price)
    }

    @Synchronized
    private fun currencies(userId: String): JSONObject {
        val mine = holdings[userId].orEmpty()
        var estimate = BigDecimal.ZERO
        val rows = JSONArray()
        server.markets.currencies().forEach { symbol ->
            val holding = mine[symbol] ?: Holding()
            estimate += (holding.balance + holding.hold) * usd(symbol)
            rows.put(
                JSONObject().put("currencyId", symbol.lowercase()).put("currencySymbol", symbol).put("currencyName", symbol)
                    .put("curnType", if (symbol == "INR") "Fiat" else "Crypto")
                    .put("balance", holding.balance.toPlainString()).put("hold", holding.hold.toPlainString())
                    .put("p2pAmount", "0").put("p2pHold", "0").put("perpetualAmount", "0").put("perpetualHold", "0").put("image", ""),
            )
        }
        return JSONObject().put("data", rows).put("assetEstimateUSD", estimate.setScale(2, RoundingMode.HALF_UP).toPlainString())
    }
}

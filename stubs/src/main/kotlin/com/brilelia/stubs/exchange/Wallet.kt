// The exchange's wallet balances: each account holds a balance and an amount on hold per currency
// (every base and quote the markets list), valued in USD at the current market prices. Funding,
// trading and tests change them through [Wallet.credit], which records each change in the account
// history (newest first, 20 a page, by category).
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Wallet(private val server: ExchangeServer) {
    class Holding(var balance: BigDecimal = BigDecimal.ZERO, var hold: BigDecimal = BigDecimal.ZERO)

    /** One line of the account history: [amount] is signed (a debit is negative). */
    class Entry(val id: String, val userId: String, val type: String, val asset: String, val amount: BigDecimal, val status: String, val time: Instant)

    private val ledger = CopyOnWriteArrayList<Entry>()

    /** Holdings per account id, then per currency symbol. */
    val holdings = ConcurrentHashMap<String, ConcurrentHashMap<String, Holding>>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
        server.get("v1/wallet/account-history") { call ->
            val category = call.query("category") ?: "all"
            val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val found = history(server.accounts.user(call).id).filter { category == "all" || it.type == category }
            val rows = JSONArray()
            found.drop(offset).take(PAGE).forEach { rows.put(json(it)) }
            ok(JSONObject().put("data", rows).put("hasMore", found.size > offset + PAGE))
        }
    }

    /**
     * Adds [amount] (negative to take) to the account's available [symbol]; refuses to go below zero.
     * The change enters the account history as a completed [type] at [time].
     */
    @Synchronized
    fun credit(
        userId: String,
        symbol: String,
        amount: BigDecimal,
        type: String = if (amount.signum() < 0) "withdraw" else "deposit",
        time: Instant = Instant.now(),
    ): Holding {
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        val balance = holding.balance + amount
        if (balance.signum() < 0) throw Refusal("Insufficient $symbol balance.")
        holding.balance = balance
        ledger += Entry(UUID.randomUUID().toString(), userId, type, symbol, amount, "completed", time)
        return holding
    }

    /** The account's history, newest first. */
    fun history(userId: String): List<Entry> = ledger.filter { it.userId == userId }.sortedByDescending { it.time }

    /** The currencies the account holds any of. */
    fun held(userId: String): List<String> =
        holdings[userId].orEmpty().filterValues { (it.balance + it.hold).signum() != 0 }.keys.sorted()

    private fun json(entry: Entry): JSONObject = JSONObject().put("id", entry.id).put("type", entry.type).put("asset", entry.asset)
        .put("amount", entry.amount.toPlainString()).put("status", entry.status).put("date", entry.time.toString())

    /** Moves [amount] of [symbol] from available to on hold (negative to release); refuses to go below zero. */
    @Synchronized
    fun reserve(userId: String, symbol: String, amount: BigDecimal) {
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        if ((holding.hold + amount).signum() < 0) throw Refusal("Nothing held in $symbol.")
        if ((holding.balance - amount).signum() < 0) throw Refusal("Insufficient $symbol balance.")
        holding.balance -= amount
        holding.hold += amount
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

    private companion object {
        const val PAGE = 20
    }
}

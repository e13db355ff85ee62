// The exchange's wallets: each account's balances per currency (spot, funding and futures, each with
// its held part), the wallet list with its USD estimate at the live market prices, and the account
// history ledger (newest first, paged, by category). Other areas move money through [credit], which
// records the change in the ledger.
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
    class Balance(
        var balance: BigDecimal = BigDecimal.ZERO,
        var hold: BigDecimal = BigDecimal.ZERO,
        var p2pAmount: BigDecimal = BigDecimal.ZERO,
        var p2pHold: BigDecimal = BigDecimal.ZERO,
        var perpetualAmount: BigDecimal = BigDecimal.ZERO,
        var perpetualHold: BigDecimal = BigDecimal.ZERO,
    ) {
        val total: BigDecimal get() = listOf(hold, p2pAmount, p2pHold, perpetualAmount, perpetualHold).fold(balance, BigDecimal::add)
    }

    /** One ledger line: [amount] is signed (a debit is negative). */
    class Entry(val id: String, val userId: String, val type: String, val asset: String, val amount: BigDecimal, val status: String, val time: Instant)

    private val balances = ConcurrentHashMap<String, ConcurrentHashMap<String, Balance>>()
    private val ledger = CopyOnWriteArrayList<Entry>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call ->
            val held = balances[server.accounts.user(call).id].orEmpty().toSortedMap()
            val rows = JSONArray()
            held.forEach { (symbol, b) ->
                rows.put(
                    JSONObject().put("currencyId", UUID.nameUUIDFromBytes(symbol.toByteArray()).toString()).put("currencySymbol", symbol)
                        .put("balance", b.balance.toPlainString()).put("hold", b.hold.toPlainString())
                        .put("p2pAmount", b.p2pAmount.toPlainString()).put("p2pHold", b.p2pHold.toPlainString())
                        .put("perpetualAmount", b.perpetualAmount.toPlainString()).put("perpetualHold", b.perpetualHold.toPlainString())
                        .put("image", ""),
                )
            }
            val estimate = held.entries.fold(BigDecimal.ZERO) { sum, (symbol, b) -> sum + b.total * usd(symbol) }
            ok(JSONObject().put("data", rows).put("assetEstimateUSD", estimate.setScale(2, RoundingMode.HALF_UP).toPlainString()))
        }
        server.get("v1/wallet/account-history") { call ->
            val category = call.query("category") ?: "all"
            val offset = (call.query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
            val found = history(server.accounts.user(call)).filter { category == "all" || it.type == category }
            val rows = JSONArray()
            found.drop(offset).take(PAGE).forEach { rows.put(json(it)) }
            ok(JSONObject().put("data", rows).put("hasMore", found.size > offset + PAGE))
        }
    }

    fun balance(account: Accounts.Account, symbol: String): Balance =
        balances.getOrPut(account.id) { ConcurrentHashMap() }.getOrPut(symbol.uppercase()) { Balance() }

    /** The currencies [account] holds any of, in any of its wallets. */
    fun held(account: Accounts.Account): List<String> =
        balances[account.id].orEmpty().filterValues { it.total.signum() != 0 }.keys.sorted()

    /** Moves [amount] (signed) into the spot balance of [symbol] and records it as a completed [type] entry. */
    fun credit(account: Accounts.Account, symbol: String, amount: BigDecimal, type: String, time: Instant = Instant.now()): Entry {
        val balance = balance(account, symbol)
        synchronized(balance) {
            if (balance.balance + amount < BigDecimal.ZERO) throw Refusal("Insufficient balance.")
            balance.balance += amount
        }
        return Entry(UUID.randomUUID().toString(), account.id, type, symbol.uppercase(), amount, "completed", time).also(ledger::add)
    }

    /** The account's ledger, newest first. */
    fun history(account: Accounts.Account): List<Entry> = ledger.filter { it.userId == account.id }.sortedByDescending { it.time }

    fun json(entry: Entry): JSONObject = JSONObject().put("id", entry.id).put("type", entry.type).put("asset", entry.asset)
        .put("amount", entry.amount.toPlainString()).put("status", entry.status).put("date", entry.time.toString())

    /** The USD value of one unit: USDT is 1, others at their USDT market, INR through the USDT/INR market. */
    private fun usd(symbol: String): BigDecimal = when (symbol) {
        "USDT" -> BigDecimal.ONE
        "INR" -> BigDecimal.ONE.divide(price("USDT_INR"), 8, RoundingMode.HALF_UP)
        else -> runCatching { price("${symbol}_USDT") }.getOrDefault(BigDecimal.ZERO)
    }

    private fun price(pair: String) = BigDecimal.valueOf(server.markets.market(pair = pair).price)

    private companion object {
        const val PAGE = 20
    }
}

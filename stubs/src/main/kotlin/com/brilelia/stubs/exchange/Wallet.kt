// The exchange's wallets: the currency registry with each currency's networks, every account's
// balances in its five wallets (Main, P2P, USD-M, Staking, Simple Earn) with the amounts held for
// pending withdrawals, and the account history. Accounts open empty; [Wallet.credit] funds one (for
// tests and the start), and the funding area moves balances between wallets and onto hold.
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Wallet(server: ExchangeServer) {
    class Network(
        val id: String,
        val basecoin: String,
        val deposits: Boolean,
        val withdrawals: Boolean,
        val fee: BigDecimal,
        val minWithdraw: BigDecimal,
        val minDeposit: BigDecimal,
        val confirmations: Int,
        val memo: Boolean,
    )

    class Currency(val id: String, val symbol: String, val name: String, val fiat: Boolean, val wallets: List<String>, val networks: List<Network>)

    val currencies = listOf(
        currency("BTC", "Bitcoin", listOf(MAIN, P2P, STAKING), network("BTC", "BTC", "0.0002", "0.001", "0.0001", 2)),
        currency("ETH", "Ethereum", listOf(MAIN, P2P, STAKING, EARN), network("ETH", "ERC20", "0.0015", "0.01", "0.005", 12)),
        currency(
            "USDT", "Tether USD", WALLETS,
            network("USDT", "ERC20", "4", "10", "1", 12),
            network("USDT", "TRC20", "1", "5", "1", 20),
            // Withdrawals on BEP20 are paused: deposits only.
            network("USDT", "BEP20", "0.5", "5", "1", 15, withdrawals = false),
        ),
        currency("XRP", "XRP", listOf(MAIN, P2P), network("XRP", "XRP", "0.25", "20", "1", 1, memo = true)),
        Currency(id("INR"), "INR", "Indian Rupee", true, listOf(MAIN, P2P), emptyList()),
    )

    // Amounts by "userId/symbol/wallet"; held amounts sit under the wallet name plus HELD.
    private val balances = ConcurrentHashMap<String, BigDecimal>()
    private val history = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call -> ok(JSONObject().put("data", rows(server.accounts.user(call).id))) }
        server.get("v2/wallet/getWithdarwCurrency") { call -> ok(JSONObject().put("data", rows(server.accounts.user(call).id))) }
        server.get("v1/wallet/account-history") { call ->
            val category = call.query("category") ?: "all"
            val entries = history[server.accounts.user(call).id]?.let { synchronized(it) { it.toList() } }.orEmpty().asReversed()
                .filter { category == "all" || it.getString("category") == category }
            val offset = call.query("offset")?.toInt() ?: 0
            val page = entries.drop(offset).take(PAGE)
            ok(JSONObject().put("data", JSONArray(page)).put("hasMore", offset + page.size < entries.size))
        }
    }

    fun currency(symbol: String): Currency? = currencies.firstOrNull { it.symbol == symbol }

    /** The currency and network behind a network id (what the app sends as CurrencyID). */
    fun network(id: String): Pair<Currency, Network>? =
        currencies.firstNotNullOfOrNull { currency -> currency.networks.firstOrNull { it.id == id }?.let { currency to it } }

    fun balance(userId: String, symbol: String, wallet: String = MAIN): BigDecimal = balances["$userId/$symbol/$wallet"] ?: BigDecimal.ZERO

    fun credit(userId: String, symbol: String, amount: BigDecimal, wallet: String = MAIN) {
        balances.merge("$userId/$symbol/$wallet", amount, BigDecimal::add)
    }

    /** Takes [amount] out of [wallet], refusing when it holds less. */
    @Synchronized
    fun debit(userId: String, symbol: String, amount: BigDecimal, wallet: String = MAIN) {
        if (balance(userId, symbol, wallet) < amount) throw Refusal("Insufficient balance in $wallet.")
        credit(userId, symbol, amount.negate(), wallet)
    }

    /** Moves [amount] from the Main Wallet onto hold, for a withdrawal awaiting settlement. */
    @Synchronized
    fun hold(userId: String, symbol: String, amount: BigDecimal) {
        debit(userId, symbol, amount)
        credit(userId, symbol, amount, MAIN + HELD)
    }

    /** Adds an entry to the account's history, newest shown first. */
    fun record(userId: String, category: String, type: String, asset: String, amount: BigDecimal, status: String): JSONObject {
        val entry = JSONObject().put("id", UUID.randomUUID().toString()).put("category", category).put("type", type)
            .put("asset", asset).put("amount", amount.toPlainString()).put("status", status)
            .put("date", Instant.now().toString())
        history.computeIfAbsent(userId) { Collections.synchronizedList(mutableListOf()) }.add(entry)
        return entry
    }

    private fun rows(userId: String) = JSONArray(
        currencies.map { currency ->
            fun amount(wallet: String) = balance(userId, currency.symbol, wallet).toPlainString()
            fun flag(wallet: String) = if (wallet in currency.wallets) 1 else 0
            JSONObject().put("currencyId", currency.id).put("currencySymbol", currency.symbol).put("currencyName", currency.name)
                .put("curnType", if (currency.fiat) "Fiat" else "Crypto").put("image", "")
                .put("balance", amount(MAIN)).put("hold", amount(MAIN + HELD))
                .put("p2pAmount", amount(P2P)).put("p2pHold", amount(P2P + HELD))
                .put("perpetualAmount", amount(USDM)).put("perpetualHold", amount(USDM + HELD))
                .put("transferEnable", flag(P2P)).put("perpetualTransferEnable", flag(USDM))
                .put("stakingTransferEnable", flag(STAKING)).put("simpleEarnTransferEnable", flag(EARN))
                .put(
                    "ids",
                    JSONArray(
                        currency.networks.map {
                            JSONObject().put("id", it.id).put("basecoin", it.basecoin)
                                .put("depositEnable", if (it.deposits) 1 else 0).put("withdrawEnable", if (it.withdrawals) 1 else 0)
                        },
                    ),
                )
        },
    )

    companion object {
        const val MAIN = "Main Wallet"
        const val P2P = "P2P Wallet"
        const val USDM = "USD-M Wallet"
        const val STAKING = "Staking Wallet"
        const val EARN = "Simple Earn Wallet"
        val WALLETS = listOf(MAIN, P2P, USDM, STAKING, EARN)
        private const val HELD = " (held)"
        private const val PAGE = 20

        private fun id(name: String) = UUID.nameUUIDFromBytes(name.toByteArray()).toString()

        private fun currency(symbol: String, name: String, wallets: List<String>, vararg networks: Network) =
            Currency(id(symbol), symbol, name, false, wallets, networks.toList())

        private fun network(
            symbol: String,
            basecoin: String,
            fee: String,
            minWithdraw: String,
            minDeposit: String,
            confirmations: Int,
            withdrawals: Boolean = true,
            memo: Boolean = false,
        ) = Network(id("$symbol/$basecoin"), basecoin, true, withdrawals, BigDecimal(fee), BigDecimal(minWithdraw), BigDecimal(minDeposit), confirmations, memo)
    }
}

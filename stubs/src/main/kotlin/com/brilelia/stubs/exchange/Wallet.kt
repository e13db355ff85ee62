// The exchange's wallet balances: each account holds a balance and an amount on hold per currency
// (every base and quote the markets list), valued in USD at the current market prices, and the same
// currency in its other wallets (P2P, USD-M, Staking, Simple Earn). Each crypto currency has its
// deposit and withdrawal networks, and every account keeps a history of its funding. Funding,
// trading and tests change balances through [Wallet.credit].
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Wallet(private val server: ExchangeServer) {
    class Holding(var balance: BigDecimal = BigDecimal.ZERO, var hold: BigDecimal = BigDecimal.ZERO) {
        /** The amounts in the wallets other than the Main Wallet, by wallet name. */
        val wallets = ConcurrentHashMap<String, BigDecimal>()
    }

    /** One deposit and withdrawal network of [symbol]; its fee and minimums follow the USD price. */
    inner class Network(val symbol: String, val chain: String) {
        val id = "$symbol-$chain".lowercase()
        val withdrawals = id !in PAUSED
        val memo = chain in MEMO_CHAINS
        val confirmations = CONFIRMATIONS[chain] ?: 6
        val fee get() = worth(BigDecimal.ONE)
        val minWithdraw get() = worth(BigDecimal.TEN)
        val minDeposit get() = worth(BigDecimal.ONE)

        private fun worth(usd: BigDecimal) = usd.divide(usd(symbol), 8, RoundingMode.UP).stripTrailingZeros()
    }

    /** Holdings per account id, then per currency symbol. */
    val holdings = ConcurrentHashMap<String, ConcurrentHashMap<String, Holding>>()
    private val history = ConcurrentHashMap<String, MutableList<JSONObject>>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
        server.get("v2/wallet/getWithdarwCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
        server.get("v1/wallet/account-history") { call ->
            val category = call.query("category") ?: "all"
            val entries = history[server.accounts.user(call).id]?.let { synchronized(it) { it.toList() } }.orEmpty().asReversed()
                .filter { category == "all" || it.getString("category") == category }
            val offset = call.query("offset")?.toInt() ?: 0
            val page = entries.drop(offset).take(PAGE)
            ok(JSONObject().put("data", JSONArray(page)).put("hasMore", offset + page.size < entries.size))
        }
    }

    /** Adds [amount] (negative to take) to the account's available [symbol]; refuses to go below zero. */
    @Synchronized
    fun credit(userId: String, symbol: String, amount: BigDecimal): Holding {
        val holding = holding(userId, symbol)
        val balance = holding.balance + amount
        if (balance.signum() < 0) throw Refusal("Insufficient $symbol balance.")
        holding.balance = balance
        return holding
    }

    /** The account's [symbol] in [wallet]; the Main Wallet's is the available balance. */
    fun balance(userId: String, symbol: String, wallet: String = MAIN): BigDecimal =
        holdings[userId]?.get(symbol)?.let { if (wallet == MAIN) it.balance else it.wallets[wallet] } ?: BigDecimal.ZERO

    /** Moves [amount] of [symbol] between two of the account's wallets, refusing when [from] holds less. */
    @Synchronized
    fun move(userId: String, symbol: String, amount: BigDecimal, from: String, to: String) {
        if (balance(userId, symbol, from) < amount) throw Refusal("Insufficient $symbol in the $from.")
        add(userId, symbol, amount.negate(), from)
        add(userId, symbol, amount, to)
    }

    /** Puts [amount] of the available [symbol] on hold, for a withdrawal awaiting settlement. */
    @Synchronized
    fun hold(userId: String, symbol: String, amount: BigDecimal) {
        credit(userId, symbol, amount.negate()).hold += amount
    }

    /** The wallets [symbol] can move between: USD-M takes USDT only, INR stays in Main and P2P. */
    fun wallets(symbol: String): List<String> = when (symbol) {
        "INR" -> listOf(MAIN, P2P)
        "USDT" -> WALLETS
        else -> WALLETS - USDM
    }

    fun networks(symbol: String): List<Network> =
        if (symbol == "INR") emptyList() else (CHAINS[symbol] ?: listOf(symbol)).map { Network(symbol, it) }

    /** The network behind a network id (what the app sends as CurrencyID). */
    fun network(id: String): Network? = server.markets.currencies().flatMap(::networks).firstOrNull { it.id == id }

    /** The currency behind a currency id. */
    fun symbol(currencyId: String): String? = server.markets.currencies().firstOrNull { it.lowercase() == currencyId }

    /** Adds an entry to the account's history, newest shown first. */
    fun record(userId: String, category: String, type: String, asset: String, amount: BigDecimal, status: String) {
        val entry = JSONObject().put("id", UUID.randomUUID().toString()).put("category", category).put("type", type)
            .put("asset", asset).put("amount", amount.toPlainString()).put("status", status).put("date", Instant.now().toString())
        history.computeIfAbsent(userId) { Collections.synchronizedList(mutableListOf()) }.add(entry)
    }

    /** The USD value of one [symbol], through its USDT market (INR through USDT_INR). */
    fun usd(symbol: String): BigDecimal = when (symbol) {
        "USDT" -> BigDecimal.ONE
        "INR" -> BigDecimal.ONE.divide(BigDecimal.valueOf(server.markets.market(pair = "USDT_INR").price), 12, RoundingMode.HALF_UP)
        else -> BigDecimal.valueOf(server.markets.market(pair = "${symbol}_USDT").price)
    }

    private fun holding(userId: String, symbol: String) = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }

    private fun add(userId: String, symbol: String, amount: BigDecimal, wallet: String) {
        val holding = holding(userId, symbol)
        if (wallet == MAIN) holding.balance += amount else holding.wallets.merge(wallet, amount, BigDecimal::add)
    }

    @Synchronized
    private fun currencies(userId: String): JSONObject {
        val mine = holdings[userId].orEmpty()
        var estimate = BigDecimal.ZERO
        val rows = JSONArray()
        server.markets.currencies().forEach { symbol ->
            val holding = mine[symbol] ?: Holding()
            estimate += (holding.balance + holding.hold + holding.wallets.values.fold(BigDecimal.ZERO, BigDecimal::add)) * usd(symbol)
            fun amount(wallet: String) = (holding.wallets[wallet] ?: BigDecimal.ZERO).toPlainString()
            fun open(wallet: String) = if (wallet in wallets(symbol)) 1 else 0
            rows.put(
                JSONObject().put("currencyId", symbol.lowercase()).put("currencySymbol", symbol).put("currencyName", symbol)
                    .put("curnType", if (symbol == "INR") "Fiat" else "Crypto")
                    .put("balance", holding.balance.toPlainString()).put("hold", holding.hold.toPlainString())
                    .put("p2pAmount", amount(P2P)).put("p2pHold", "0").put("perpetualAmount", amount(USDM)).put("perpetualHold", "0").put("image", "")
                    .put("transferEnable", open(P2P)).put("perpetualTransferEnable", open(USDM))
                    .put("stakingTransferEnable", open(STAKING)).put("simpleEarnTransferEnable", open(EARN))
                    .put(
                        "ids",
                        JSONArray(
                            networks(symbol).map {
                                JSONObject().put("id", it.id).put("basecoin", it.chain).put("depositEnable", 1).put("withdrawEnable", if (it.withdrawals) 1 else 0)
                            },
                        ),
                    ),
            )
        }
        return JSONObject().put("data", rows).put("assetEstimateUSD", estimate.setScale(2, RoundingMode.HALF_UP).toPlainString())
    }

    companion object {
        const val MAIN = "Main Wallet"
        const val P2P = "P2P Wallet"
        const val USDM = "USD-M Wallet"
        const val STAKING = "Staking Wallet"
        const val EARN = "Simple Earn Wallet"
        val WALLETS = listOf(MAIN, P2P, USDM, STAKING, EARN)
        private const val PAGE = 20

        // Tokens travel on the chains listed; any other currency on its own chain, named by its symbol.
        private val CHAINS = mapOf(
            "USDT" to listOf("ERC20", "TRC20", "BEP20"), "ETH" to listOf("ERC20"), "LINK" to listOf("ERC20"),
            "UNI" to listOf("ERC20"), "SHIB" to listOf("ERC20"), "MATIC" to listOf("ERC20"), "BNB" to listOf("BEP20"),
            "TRX" to listOf("TRC20"),
        )
        private val CONFIRMATIONS = mapOf("BTC" to 2, "ERC20" to 12, "TRC20" to 20, "BEP20" to 15, "XRP" to 1)
        private val MEMO_CHAINS = setOf("XRP", "ATOM")

        // Withdrawals of USDT on BEP20 are paused: deposits only.
        private val PAUSED = setOf("usdt-bep20")
    }
}

// The exchange's wallet balances: each account holds a balance and an amount on hold per currency
// (every base and quote the markets list), valued in USD at the current market prices, and the same
// currency in its other wallets (P2P, USD-M, Staking, Simple Earn). Each crypto currency has its
// deposit and withdrawal networks. Funding, trading and tests change balances through
// [Wallet.credit], which records each change in the account history (newest first, 20 a page, by
// category).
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

    /** One line of the account history: [amount] is signed (a debit is negative). */
    class Entry(val id: String, val userId: String, val type: String, val asset: String, val amount: BigDecimal, val status: String, val time: Instant)

    private val ledger = CopyOnWriteArrayList<Entry>()

    /** Holdings per account id, then per currency symbol. */
    val holdings = ConcurrentHashMap<String, ConcurrentHashMap<String, Holding>>()

    init {
        server.get("v2/wallet/getWalletCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
        server.get("v2/wallet/getWithdarwCurrency") { call -> ok(currencies(server.accounts.user(call).id)) }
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
     * Adds [amount] (negative to take) to the account's available [symbol] in [wallet]; refuses to go
     * below zero. The change enters the account history as a completed [type] at [time].
     */
    @Synchronized
    fun credit(
        userId: String,
        symbol: String,
        amount: BigDecimal,
        type: String = if (amount.signum() < 0) "withdraw" else "deposit",
        time: Instant = Instant.now(),
        wallet: String = MAIN,
    ): Holding {
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        val balance = balance(userId, symbol, wallet) + amount
        if (balance.signum() < 0) throw Refusal("Insufficient $symbol balance.")
        if (wallet == MAIN) holding.balance = balance else holding.wallets[wallet] = balance
        ledger += Entry(UUID.randomUUID().toString(), userId, type, symbol, amount, "completed", time)
        return holding
    }

    /** The account's history, newest first. */
    fun history(userId: String): List<Entry> = ledger.filter { it.userId == userId }.sortedByDescending { it.time }

    /** The currencies the account holds any of. */
    fun held(userId: String): List<String> =
        holdings[userId].orEmpty().filterValues { total(it).signum() != 0 }.keys.sorted()

    /** Enters a [type] change of [amount] that [credit] did not make, such as a request awaiting review. */
    fun record(userId: String, type: String, symbol: String, amount: BigDecimal, status: String) {
        ledger += Entry(UUID.randomUUID().toString(), userId, type, symbol, amount, status, Instant.now())
    }

    private fun json(entry: Entry): JSONObject = JSONObject().put("id", entry.id).put("type", entry.type).put("asset", entry.asset)
        .put("amount", entry.amount.stripTrailingZeros().toPlainString()).put("status", entry.status).put("date", entry.time.toString())

    /** Moves [amount] of [symbol] from available to on hold (negative to release); refuses to go below zero. */
    @Synchronized
    fun reserve(userId: String, symbol: String, amount: BigDecimal) {
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        if ((holding.hold + amount).signum() < 0) throw Refusal("Nothing held in $symbol.")
        if ((holding.balance - amount).signum() < 0) throw Refusal("Insufficient $symbol balance.")
        holding.balance -= amount
        holding.hold += amount
    }

    /** The account's [symbol] in [wallet]; the Main Wallet's is the available balance. */
    fun balance(userId: String, symbol: String, wallet: String = MAIN): BigDecimal =
        holdings[userId]?.get(symbol)?.let { if (wallet == MAIN) it.balance else it.wallets[wallet] } ?: BigDecimal.ZERO

    /** Moves [amount] of [symbol] between two of the account's wallets, refusing when [from] holds less. */
    @Synchronized
    fun move(userId: String, symbol: String, amount: BigDecimal, from: String, to: String) {
        if (balance(userId, symbol, from) < amount) throw Refusal("Insufficient $symbol in the $from.")
        val holding = holdings.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(symbol) { Holding() }
        for ((wallet, change) in listOf(from to amount.negate(), to to amount)) {
            if (wallet == MAIN) holding.balance += change else holding.wallets.merge(wallet, change, BigDecimal::add)
        }
        record(userId, "transfer", symbol, amount, "completed")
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

    private fun total(holding: Holding) = holding.wallets.values.fold(holding.balance + holding.hold, BigDecimal::add)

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
            estimate += total(holding) * usd(symbol)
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

// The exchange's Earn (staking) products: each product stakes one currency in flexible packages,
// redeemable at any time with interest accrued so far, or locked packages that pay principal and
// interest at maturity (settled whenever the account's stakes are read). Subscriptions take from and
// payouts return to the account's Staking Wallet through [Wallet.credit], as "staking".
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Earn(private val server: ExchangeServer) {
    class Package(val name: String, val type: String, val apy: BigDecimal, val days: Long, val from: BigDecimal, val to: BigDecimal)

    class Product(val id: String, val symbol: String, val name: String, val packages: List<Package>)

    class Stake(val id: String, val userId: String, val product: Product, val pkg: Package, val amount: BigDecimal, val start: Instant) {
        var status = 0
        var paid: BigDecimal = BigDecimal.ZERO
        val maturity: Instant? get() = if (pkg.type == "locked") start.plus(Duration.ofDays(pkg.days)) else null
    }

    val products = CopyOnWriteArrayList(
        listOf(
            Product("earn-usdt", "USDT", "Tether", listOf(Package("USDT Flexible", "flexible", BigDecimal("4.5"), 0, BigDecimal("10"), BigDecimal("50000")), Package("USDT 30 days", "locked", BigDecimal("8"), 30, BigDecimal("50"), BigDecimal("100000")))),
            Product("earn-btc", "BTC", "Bitcoin", listOf(Package("BTC Flexible", "flexible", BigDecimal("1.2"), 0, BigDecimal("0.0001"), BigDecimal("5")), Package("BTC 90 days", "locked", BigDecimal("3"), 90, BigDecimal("0.001"), BigDecimal("10")))),
        ),
    )
    val stakes = CopyOnWriteArrayList<Stake>()

    init {
        server.post("v1/staking/getStaking") { call ->
            val limit = call.query("limit")?.toIntOrNull() ?: products.size
            ok(JSONObject().put("data", JSONArray().apply { products.take(limit).forEach { put(json(it)) } }))
        }
        server.get("v1/staking/getStakingHistory") { call ->
            val user = server.accounts.user(call).id
            settle(user)
            ok(JSONObject().put("message", JSONArray().apply { stakes.filter { it.userId == user }.sortedByDescending { it.start }.forEach { put(json(it)) } }))
        }
        server.post("v1/staking/submitflexiblestaking") { call -> subscribe(call, "flexible") }
        server.post("v1/staking/submitStaking") { call -> subscribe(call, "locked") }
        server.post("v1/staking/redeemStaking") { call ->
            val user = server.accounts.user(call).id
            val stake = stakes.firstOrNull { it.id == call.body.getString("stakingHistoryId") && it.userId == user } ?: throw Refusal("Subscription not found.")
            if (stake.pkg.type != "flexible") throw Refusal("Locked subscriptions are paid at maturity.")
            pay(stake, Instant.now()) ?: throw Refusal("This subscription is already redeemed.")
            ok(JSONObject().put("message", "Redeemed ${stake.paid.toPlainString()} ${stake.product.symbol}."))
        }
    }

    private fun subscribe(call: Call, type: String): okhttp3.mockwebserver.MockResponse {
        val user = server.accounts.user(call).id
        val product = products.firstOrNull { it.id == call.body.getString("stakingId") } ?: throw Refusal("Product not found.")
        val pkg = product.packages.getOrNull(call.body.getInt("packages")) ?: throw Refusal("Package not found.")
        if (pkg.type != type) throw Refusal("Choose a $type package.")
        val amount = BigDecimal(call.body.getString("amount"))
        if (amount < pkg.from || amount > pkg.to) throw Refusal("Subscribe between ${pkg.from.toPlainString()} and ${pkg.to.toPlainString()} ${product.symbol}.")
        server.wallet.credit(user, product.symbol, amount.negate(), "staking", wallet = Wallet.STAKING)
        stakes += Stake(UUID.randomUUID().toString(), user, product, pkg, amount, Instant.now())
        return ok(JSONObject().put("message", "Subscribed ${amount.toPlainString()} ${product.symbol} to ${pkg.name}."))
    }

    /** Pays principal and interest accrued until [until] once; null when already paid. */
    @Synchronized
    private fun pay(stake: Stake, until: Instant): BigDecimal? {
        if (stake.status != 0) return null
        val seconds = BigDecimal.valueOf(Duration.between(stake.start, until).seconds.coerceAtLeast(0))
        val interest = stake.amount * stake.pkg.apy * seconds / BigDecimal.valueOf(100L * 365 * 24 * 3600)
        stake.paid = (stake.amount + interest).setScale(8, RoundingMode.DOWN).stripTrailingZeros()
        stake.status = 1
        server.wallet.credit(stake.userId, stake.product.symbol, stake.paid, "staking", wallet = Wallet.STAKING)
        return stake.paid
    }

    /** Pays out the account's locked stakes that have matured. */
    private fun settle(userId: String) {
        val now = Instant.now()
        stakes.filter { it.userId == userId && it.maturity?.let { m -> m <= now } == true }.forEach { pay(it, it.maturity!!) }
    }

    private fun json(product: Product) = JSONObject().put("id", product.id).put("currencySymbol", product.symbol)
        .put("currencyName", product.name).put("walletCurrencySymbol", product.symbol)
        .put("packages", JSONArray().apply { product.packages.forEach { put(json(it)) } })

    private fun json(pkg: Package) = JSONObject().put("packageName", pkg.name).put("type", pkg.type).put("apy", pkg.apy.toPlainString())
        .put("tenureDays", pkg.days).put("from", pkg.from.toPlainString()).put("to", pkg.to.toPlainString())

    private fun json(stake: Stake) = JSONObject().put("id", stake.id).put("amount", stake.amount.toPlainString())
        .put("currency", stake.product.symbol).put("status", stake.status).put("package", json(stake.pkg))
        .put("maturityDate", stake.maturity?.toString() ?: "Flexible").put("paid", stake.paid.toPlainString())
}

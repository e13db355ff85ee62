// The exchange's trading rewards: accounts with approved KYC collect points from a daily check-in
// (once per UTC day) and from trading (sync counts 1 point per USD spent in trades of the account
// history not counted before), and redeem them in multiples of 10,000 points for fee credit in USDT.
// Each request carries a requestId; a repeated one is answered without being applied again.
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Rewards(private val server: ExchangeServer) {
    class Event(val kind: String, val points: Long, val credit: BigDecimal, val at: Instant)

    class Account {
        var points = 0L
        var credit: BigDecimal = BigDecimal.ZERO
        var spent: BigDecimal = BigDecimal.ZERO
        var lastCheckin: LocalDate? = null
        val counted = HashSet<String>()
        val requests = HashSet<String>()
        val history = ArrayList<Event>()
    }

    val accounts = ConcurrentHashMap<String, Account>()

    init {
        server.get("v1/user/trading-rewards") { call -> ok(JSONObject().put("data", json(server.accounts.user(call)))) }
        listOf("sync", "checkin", "redeem").forEach { action ->
            server.post("v1/user/trading-rewards/$action") { call ->
                val user = server.accounts.user(call)
                if (user.kycStatus != 1) throw Refusal("Rewards are not available for this account.")
                val account = accounts.getOrPut(user.id) { Account() }
                synchronized(account) {
                    if (account.requests.add(call.body.getString("requestId"))) {
                        try {
                            apply(account, user.id, action, call.body.optLong("points"))
                        } catch (refusal: Refusal) {
                            account.requests.remove(call.body.getString("requestId"))
                            throw refusal
                        }
                    }
                }
                ok(JSONObject().put("data", json(user)))
            }
        }
    }

    private fun apply(account: Account, userId: String, action: String, points: Long) {
        val now = Instant.now()
        when (action) {
            "checkin" -> {
                val today = LocalDate.now(ZoneOffset.UTC)
                if (account.lastCheckin == today) throw Refusal("Already checked in today.")
                account.lastCheckin = today
                account.points += CHECKIN
                account.history += Event("daily_checkin", CHECKIN, BigDecimal.ZERO, now)
            }
            "sync" -> {
                val trades = server.wallet.history(userId).filter { it.type in TRADES && it.amount.signum() < 0 && account.counted.add(it.id) }
                val earned = trades.fold(BigDecimal.ZERO) { sum, it -> sum + it.amount.negate() * server.wallet.usd(it.asset) }.toLong()
                if (earned > 0) {
                    account.points += earned
                    account.history += Event("trading_volume", earned, BigDecimal.ZERO, now)
                }
            }
            else -> {
                if (points <= 0 || points % REDEMPTION != 0L) throw Refusal("Redeem in multiples of $REDEMPTION points.")
                if (points > account.points) throw Refusal("Not enough points.")
                val credit = BigDecimal.valueOf(points).divide(BigDecimal.valueOf(POINTS_PER_USDT), 2, RoundingMode.DOWN)
                account.points -= points
                account.credit += credit
                account.history += Event("fee_credit_redeemed", -points, credit, now)
            }
        }
    }

    private fun json(user: Accounts.Account): JSONObject {
        val account = accounts.getOrPut(user.id) { Account() }
        synchronized(account) {
            return JSONObject().put("eligible", user.kycStatus == 1)
                .put("config", JSONObject().put("enabled", true).put("redemptionPoints", REDEMPTION).put("checkinPoints", CHECKIN))
                .put("points", account.points).put("creditUsdt", account.credit.toPlainString()).put("spentUsdt", account.spent.toPlainString())
                .put("checkin", JSONObject().put("checkedInToday", account.lastCheckin == LocalDate.now(ZoneOffset.UTC)))
                .put("referralCode", user.id.filter(Char::isLetterOrDigit).take(8).uppercase())
                .put("history", JSONArray().apply { account.history.reversed().forEach { put(JSONObject().put("kind", it.kind).put("points", it.points).put("creditUsdt", it.credit.toPlainString()).put("createdAt", it.at.toString())) } })
        }
    }

    private companion object {
        const val CHECKIN = 10L
        const val REDEMPTION = 10_000L
        const val POINTS_PER_USDT = 1_000L
        val TRADES = setOf("convert", "recurring", "trade")
    }
}

// The exchange's recurring buys: plans that spend a fixed USDT amount on one currency daily, weekly,
// every two weeks or monthly at an hour of the exchange's timezone. Plans can be paused, resumed and
// cancelled; a run that is due (checked whenever plans or history are read) buys at the market price
// through the wallet, and three failed runs suspend the plan.
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class Recurring(private val server: ExchangeServer) {
    class Plan(
        val id: String, val userId: String, val clientRequestId: String, val source: String, val target: String,
        val amount: BigDecimal, val frequency: String, val day: Int, val hour: Int,
    ) {
        var status = "ACTIVE"
        var failCount = 0
        lateinit var nextExecution: ZonedDateTime
    }

    class Run(val plan: Plan, val status: String, val paid: BigDecimal, val received: BigDecimal, val price: BigDecimal, val error: String, val at: Instant)

    val plans = ConcurrentHashMap<String, Plan>()
    private val runs = CopyOnWriteArrayList<Run>()

    init {
        server.get("v1/recurring-buy/pairs") { call ->
            server.accounts.user(call)
            val data = JSONArray()
            targets().forEach { data.put(JSONObject().put("id", "${it}_USDT").put("pair", "${it}_USDT").put("sourceCurrencyId", "usdt").put("targetCurrencyId", it.lowercase())) }
            ok(JSONObject().put("data", data).put("timezone", ZONE.id))
        }
        server.get("v1/recurring-buy/plans") { call ->
            val user = server.accounts.user(call).id
            ok(JSONObject().put("data", JSONArray().apply { due(user).sortedBy { it.nextExecution }.forEach { put(json(it)) } }))
        }
        server.get("v1/recurring-buy/history") { call ->
            val user = server.accounts.user(call).id
            due(user)
            val data = JSONArray()
            runs.filter { it.plan.userId == user }.sortedByDescending { it.at }.forEach {
                data.put(
                    JSONObject().put("id", "${it.plan.id}-${it.at.toEpochMilli()}").put("status", it.status).put("plan", json(it.plan))
                        .put("amountPaid", it.paid.toPlainString()).put("amountReceived", it.received.toPlainString())
                        .put("price", it.price.toPlainString()).put("executedAt", it.at.toString()).put("errorMessage", it.error),
                )
            }
            ok(JSONObject().put("data", data))
        }
        server.post("v1/recurring-buy/create") { call -> create(server.accounts.user(call).id, call.body) }
        server.post("v1/recurring-buy/update-status") { call ->
            val user = server.accounts.user(call).id
            val plan = plans[call.body.getString("planId")]?.takeIf { it.userId == user } ?: throw Refusal("Plan not found.")
            val status = call.body.getString("status")
            if (status !in listOf("ACTIVE", "PAUSED", "CANCELLED")) throw Refusal("Unknown status.")
            if (plan.status == "CANCELLED") throw Refusal("A cancelled plan cannot change.")
            synchronized(plan) {
                // A resumed plan starts afresh from its next slot.
                if (status == "ACTIVE" && plan.status != "ACTIVE") { plan.failCount = 0; plan.nextExecution = next(plan, ZonedDateTime.now(ZONE)) }
                plan.status = status
            }
            ok(JSONObject().put("data", json(plan)).put("message", "Plan ${status.lowercase()}."))
        }
    }

    private fun create(user: String, body: JSONObject): MockResponse {
        val source = body.getString("sourceCurrencyId").uppercase()
        val target = body.getString("targetCurrencyId").uppercase()
        if (source != "USDT" || target !in targets()) throw Refusal("Unsupported pair.")
        val requestId = body.getString("clientRequestId")
        // A repeated submission answers with the plan it created.
        plans.values.firstOrNull { it.userId == user && it.clientRequestId == requestId }?.let {
            return ok(JSONObject().put("data", json(it)).put("message", "Recurring purchase already created."))
        }
        val amount = BigDecimal(body.getString("amount"))
        if (amount.signum() <= 0) throw Refusal("Enter an amount above zero.")
        val frequency = body.getString("frequency")
        val day = when (frequency) {
            "DAILY" -> 0
            "WEEKLY", "BI_WEEKLY" -> body.getInt("dayOfWeek").takeIf { it in 0..6 } ?: throw Refusal("Choose a weekday.")
            "MONTHLY" -> body.getInt("dayOfMonth").takeIf { it in 1..31 } ?: throw Refusal("Choose a day of the month.")
            else -> throw Refusal("Unknown frequency.")
        }
        val hour = body.getInt("hourOfDay").takeIf { it in 0..23 } ?: throw Refusal("Choose an hour.")
        val plan = Plan(UUID.randomUUID().toString(), user, requestId, source, target, amount, frequency, day, hour)
        plan.nextExecution = next(plan, ZonedDateTime.now(ZONE))
        plans[plan.id] = plan
        return ok(JSONObject().put("data", json(plan)).put("message", "Recurring purchase created."))
    }

    /** The account's plans, after running every active one that is due. */
    private fun due(user: String): List<Plan> = plans.values.filter { it.userId == user }.onEach { plan ->
        synchronized(plan) {
            while (plan.status == "ACTIVE" && !plan.nextExecution.isAfter(ZonedDateTime.now(ZONE))) {
                val price = server.wallet.usd(plan.target).divide(server.wallet.usd(plan.source), 8, RoundingMode.HALF_UP)
                val received = plan.amount.divide(price, 8, RoundingMode.DOWN)
                val at = plan.nextExecution.toInstant()
                runs += try {
                    server.wallet.credit(user, plan.source, plan.amount.negate(), "recurring")
                    server.wallet.credit(user, plan.target, received, "recurring")
                    Run(plan, "SUCCESS", plan.amount, received, price, "", at)
                } catch (refusal: Refusal) {
                    if (++plan.failCount >= 3) plan.status = "SUSPENDED"
                    Run(plan, "FAILED", BigDecimal.ZERO, BigDecimal.ZERO, price, refusal.message.orEmpty(), at)
                }
                plan.nextExecution = when (plan.frequency) {
                    "DAILY" -> plan.nextExecution.plusDays(1)
                    "WEEKLY" -> plan.nextExecution.plusWeeks(1)
                    "BI_WEEKLY" -> plan.nextExecution.plusWeeks(2)
                    else -> next(plan, plan.nextExecution)
                }
            }
        }
    }

    private fun targets() = server.markets.currencies().filter { it != "USDT" && it != "INR" }

    private fun json(plan: Plan) = JSONObject().put("id", plan.id).put("amount", plan.amount.toPlainString()).put("frequency", plan.frequency)
        .put("status", plan.status).put("failCount", plan.failCount).put("nextExecution", plan.nextExecution.toString()).put("hourOfDay", plan.hour)
        .put("sourceCurrency", JSONObject().put("currencySymbol", plan.source)).put("targetCurrency", JSONObject().put("currencySymbol", plan.target))

    private companion object {
        val ZONE: ZoneId = ZoneId.of("Asia/Kolkata")

        /** The plan's first slot after [after]: its hour on the next matching day (a month's last day for a later date). */
        fun next(plan: Plan, after: ZonedDateTime): ZonedDateTime {
            fun monthDay(t: ZonedDateTime) = t.withDayOfMonth(minOf(plan.day, t.toLocalDate().lengthOfMonth()))
            val start = after.withHour(plan.hour).withMinute(0).withSecond(0).withNano(0)
            return when (plan.frequency) {
                "DAILY" -> if (start.isAfter(after)) start else start.plusDays(1)
                "MONTHLY" -> monthDay(start).takeIf { it.isAfter(after) } ?: monthDay(start.withDayOfMonth(1).plusMonths(1))
                else -> start.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(if (plan.day == 0) 7 else plan.day)))
                    .let { if (it.isAfter(after)) it else it.plusWeeks(1) }
            }
        }
    }
}

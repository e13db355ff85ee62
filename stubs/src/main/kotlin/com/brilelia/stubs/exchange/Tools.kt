// The exchange's account tools: CSV export snapshots of the account's ledger (completed UTC days, up
// to 366 days each, 50 a month, downloadable for 7 days) and account closure (blocked while any
// balance remains; confirmed with a code sent to the account's email, kept in [Accounts.codes]).
package com.brilelia.stubs.exchange

import java.math.BigDecimal
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Tools(private val server: ExchangeServer) {
    private class Export(val id: String, val userId: String, val requestId: String, val json: JSONObject, val csv: String, val createdAt: Instant, val expiresAt: Instant)

    private class ClosureCode(val code: String, val expiresAt: Instant)

    private val random = SecureRandom()
    private val exports = CopyOnWriteArrayList<Export>()
    private val closureCodes = ConcurrentHashMap<String, ClosureCode>()

    init {
        server.get("v2/mobile/tools/exports") { call ->
            val user = server.accounts.user(call)
            val list = JSONArray()
            exports.filter { it.userId == user.id && it.expiresAt > Instant.now() }.sortedByDescending { it.createdAt }.forEach { list.put(it.json) }
            ok(JSONObject().put("kinds", JSONArray(KINDS)).put("data", list))
        }
        server.post("v2/mobile/tools/exports") { call -> ok(JSONObject().put("data", create(call).json)) }
        server.get("v2/mobile/tools/closure") { call ->
            ok(JSONObject().put("data", JSONObject().put("blockers", JSONArray(blockers(server.accounts.user(call))))))
        }
        server.post("v2/mobile/tools/closure/code") { call ->
            val account = server.accounts.user(call)
            if (call.body.getString("reason").isBlank()) throw Refusal("Choose a reason.")
            blockers(account).firstOrNull()?.let { throw Refusal(it) }
            val code = ClosureCode("%06d".format(random.nextInt(1_000_000)), Instant.now().plus(10, ChronoUnit.MINUTES))
            closureCodes[account.id] = code
            server.accounts.codes[account.email] = code.code
            ok(JSONObject().put("data", JSONObject().put("expiresAt", code.expiresAt.toString())))
        }
        server.post("v2/mobile/tools/closure/confirm") { call ->
            val account = server.accounts.user(call)
            val code = closureCodes[account.id]?.takeIf { it.expiresAt > Instant.now() } ?: throw Refusal("Request a new code.")
            if (call.body.getString("emailOtp") != code.code) throw Refusal("Invalid verification code.")
            blockers(account).firstOrNull()?.let { throw Refusal(it) }
            closureCodes.remove(account.id)
            server.accounts.close(account)
            ok(JSONObject().put("data", JSONObject().put("closed", true)))
        }
    }

    private fun create(call: Call): Export {
        val user = server.accounts.user(call)
        val requestId = call.body.getString("requestId")
        // A retried request gets the snapshot it already made.
        exports.firstOrNull { it.userId == user.id && it.requestId == requestId }?.let { return it }
        val kind = call.body.getString("kind").takeIf { it in KINDS } ?: throw Refusal("Unknown export type.")
        val from = LocalDate.parse(call.body.getString("from"))
        val to = LocalDate.parse(call.body.getString("to"))
        val today = LocalDate.now(ZoneOffset.UTC)
        if (from.isAfter(to) || !to.isBefore(today)) throw Refusal("Choose completed days, start first.")
        if (ChronoUnit.DAYS.between(from, to) >= 366) throw Refusal("Export up to 12 months at a time.")
        val monthStart = today.withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        if (exports.count { it.userId == user.id && it.createdAt >= monthStart } >= 50) throw Refusal("Monthly export limit reached.")
        val start = from.atStartOfDay().toInstant(ZoneOffset.UTC)
        val end = to.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
        val rows = server.wallet.history(user.id).filter { it.time >= start && it.time < end }.reversed()
        val csv = if (kind == "transactions") {
            csv(listOf("id", "date", "type", "asset", "amount", "status"), rows.map { listOf(it.id, it.time.toString(), it.type, it.asset, it.amount.toPlainString(), it.status) })
        } else {
            // A statement: each completed change with the asset's running total over the period.
            val running = HashMap<String, BigDecimal>()
            csv(
                listOf("date", "asset", "type", "change", "period total"),
                rows.filter { it.status == "completed" }.map {
                    val total = running.merge(it.asset, it.amount, BigDecimal::add)!!
                    listOf(it.time.toString(), it.asset, it.type, it.amount.toPlainString(), total.toPlainString())
                },
            )
        }
        val now = Instant.now()
        val id = UUID.randomUUID().toString()
        val json = JSONObject().put("id", id).put("kind", kind).put("fromDate", from.toString()).put("toDate", to.plusDays(1).toString())
            .put("rowCount", rows.size).put("createdAt", now.toString()).put("expiresAt", now.plus(7, ChronoUnit.DAYS).toString())
        val export = Export(id, user.id, requestId, json, csv, now, now.plus(7, ChronoUnit.DAYS))
        exports += export
        server.get("v2/mobile/tools/exports/$id") { download ->
            if (server.accounts.user(download).id != export.userId || export.expiresAt <= Instant.now()) throw Refusal("Export not found.", 404)
            ok(JSONObject().put("data", JSONObject(export.json.toString()).put("csv", export.csv)))
        }
        return export
    }

    private fun blockers(account: Accounts.Account): List<String> =
        server.wallet.held(account.id).map { "Withdraw or transfer your $it balance first." }

    private fun csv(header: List<String>, rows: List<List<String>>): String =
        (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n") { row ->
            row.joinToString(",") { if (it.any { c -> c == ',' || c == '"' || c == '\n' }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
        }

    private companion object {
        val KINDS = listOf("transactions", "statement")
    }
}

// The exchange's support cases: an account opens a case in a category with a subject and a first
// message, reads its cases and their conversations, and replies while a case is not closed. The
// support desk's side is [Support.answer] (called by tests through the server object), which adds the
// agent's message and notifies the account.
package com.brilelia.stubs.exchange

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class Support(private val server: ExchangeServer) {
    class Message(val from: String, val text: String, val at: Instant)

    class Ticket(val id: String, val number: Int, val userId: String, val category: String, val subject: String, val createdAt: Instant) {
        @Volatile var status = "OPEN"
        val messages = CopyOnWriteArrayList<Message>()
    }

    private val numbers = AtomicInteger(1000)
    val tickets = CopyOnWriteArrayList<Ticket>()

    init {
        server.post("v2/support/list") { call ->
            val user = server.accounts.user(call).id
            ok(JSONObject().put("data", JSONArray().apply { tickets.filter { it.userId == user }.sortedByDescending { it.messages.last().at }.forEach { put(json(it)) } }))
        }
        server.post("v2/support/get") { call -> ok(JSONObject().put("data", json(ticket(call)).put("messages", messages(ticket(call))))) }
        server.post("v2/support/create") { call ->
            val user = server.accounts.user(call).id
            val category = call.body.getString("category").takeIf { it in CATEGORIES } ?: throw Refusal("Choose a category.")
            val subject = call.body.getString("subject").trim()
            val message = call.body.getString("message").trim()
            if (subject.length !in 3..150 || message.length !in 10..4_000) throw Refusal("Give a subject of 3 to 150 characters and a message of 10 to 4,000.")
            val ticket = Ticket(UUID.randomUUID().toString(), numbers.incrementAndGet(), user, category, subject, Instant.now())
            ticket.messages += Message("user", message, ticket.createdAt)
            tickets += ticket
            ok(JSONObject().put("message", "Case #${ticket.number} created.").put("data", json(ticket)))
        }
        server.post("v2/support/reply") { call ->
            val ticket = ticket(call)
            val message = call.body.getString("message").trim()
            if (ticket.status == "CLOSED") throw Refusal("This case is closed. Open a new case.")
            if (message.isEmpty() || message.length > 4_000) throw Refusal("Write a reply of up to 4,000 characters.")
            ticket.messages += Message("user", message, Instant.now())
            ticket.status = "OPEN"
            ok(JSONObject().put("message", "Reply added."))
        }
    }

    /** The support desk answers [ticket]; [close] ends the case. */
    fun answer(ticket: Ticket, text: String, close: Boolean = false) {
        ticket.messages += Message("support", text, Instant.now())
        ticket.status = if (close) "CLOSED" else "ANSWERED"
        server.notifications.notify(ticket.userId, "Support replied to case #${ticket.number}", text)
    }

    private fun ticket(call: Call): Ticket {
        val user = server.accounts.user(call).id
        return tickets.firstOrNull { it.id == call.body.getString("id") && it.userId == user } ?: throw Refusal("Case not found.")
    }

    private fun json(ticket: Ticket) = JSONObject().put("id", ticket.id).put("ticketNumber", ticket.number).put("category", ticket.category)
        .put("subject", ticket.subject).put("status", ticket.status).put("message", ticket.messages.first().text)
        .put("createdAt", ticket.createdAt.toString()).put("updatedAt", ticket.messages.last().at.toString())

    private fun messages(ticket: Ticket) = JSONArray().apply {
        ticket.messages.forEach { put(JSONObject().put("from", it.from).put("text", it.text).put("at", it.at.toString())) }
    }

    private companion object {
        val CATEGORIES = setOf("Deposit", "Withdrawal", "Trading", "Convert", "Account", "KYC", "Security", "Other")
    }
}

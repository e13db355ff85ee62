// The exchange's published content and feedback: policy documents by slug (terms, privacy, fees),
// research articles, FAQ entries by type, announcements for signed-in accounts, and each account's
// app feedback (a 0-10 rating, a comment and an optional screenshot uploaded as a payment proof), kept once per
// requestId with a reference. Tests may publish more content through the lists.
package com.brilelia.stubs.exchange

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class Content(private val server: ExchangeServer) {
    class Feedback(val reference: String, val userId: String, val requestId: String, val rating: Int, val comment: String, val attachment: String, val at: Instant)

    /** Policy documents by slug, in the order listed. */
    val policies = linkedMapOf(
        "terms" to policy(
            "Terms of Use", "These terms govern your use of the exchange and its services.",
            "Your account" to listOf(text("1.1", "You must be of legal age and complete identity verification before trading."), text("1.2", "Keep your credentials private; you are responsible for activity on your account.")),
            "Trading" to listOf(bullets("Orders are final once matched.", "Prices move quickly and may differ from quotes shown earlier.", "We may suspend a market to protect users.")),
        ),
        "privacy" to policy(
            "Privacy Policy", "How we collect, use and keep your personal data.",
            "Data we collect" to listOf(bullets("Identity documents for verification.", "Transaction records required by law.", "Device details used to secure your account.")),
            "Your rights" to listOf(text("2.1", "You may export your records or request account closure from the app.")),
        ),
        "fees" to policy(
            "Fee Schedule", "Trading, conversion and withdrawal fees.",
            "Spot trading" to listOf(table(listOf("Tier", "30-day volume (USDT)", "Maker", "Taker"), listOf("VIP 0", "< 50,000", "0.10%", "0.10%"), listOf("VIP 1", "≥ 50,000", "0.08%", "0.09%"))),
            "Withdrawals" to listOf(text("2.1", "A network fee is shown before you confirm each withdrawal.")),
        ),
    )
    val articles = CopyOnWriteArrayList(listOf(JSONObject().put("id", "blog-1").put("name", "Understanding stablecoins").put("document", "<p>Stablecoins track the value of a currency such as the US dollar.</p>")))
    val faqs = CopyOnWriteArrayList(
        listOf(
            JSONObject().put("id", "faq-1").put("type", "common").put("title", "How do I deposit funds?").put("description", "<p>Open Assets, choose <b>Deposit</b> and follow the steps for your currency.</p>"),
            JSONObject().put("id", "faq-2").put("type", "common").put("title", "How long do withdrawals take?").put("description", "<p>Most withdrawals complete within 30 minutes after network confirmation.</p>"),
        ),
    )
    val announcements = CopyOnWriteArrayList(listOf(JSONObject().put("id", "ann-1").put("announcementName", "New Earn products").put("description", "Flexible USDT and BTC staking are now available.")))
    val feedback = CopyOnWriteArrayList<Feedback>()
    private val references = AtomicInteger(0)

    init {
        server.get("v2/mobile/content/policies") {
            ok(JSONObject().put("data", JSONArray().apply { policies.forEach { (slug, doc) -> put(JSONObject().put("slug", slug).put("title", doc.getString("title"))) } }))
        }
        policies.forEach { (slug, doc) -> server.get("v2/mobile/content/policies/$slug") { ok(JSONObject().put("data", doc)) } }
        server.get("v1/common/getBlogs") { ok(JSONObject().put("message", JSONArray(articles))) }
        server.post("v1/faq/getFaq") { call ->
            val found = faqs.filter { it.getString("type") == call.body.getString("type") }
            if (found.isEmpty()) throw Refusal("No records found!")
            ok(JSONObject().put("data", JSONArray(found)))
        }
        server.get("v1/user/getallannouncement") { call ->
            server.accounts.user(call)
            ok(JSONObject().put("data", JSONArray(announcements)))
        }
        server.get("v2/mobile/content/feedback") { call ->
            val user = server.accounts.user(call).id
            ok(JSONObject().put("data", JSONArray().apply { feedback.filter { it.userId == user }.sortedByDescending { it.at }.forEach { put(json(it)) } }))
        }
        server.post("v2/mobile/content/feedback") { call -> ok(JSONObject().put("data", json(submit(server.accounts.user(call).id, call.body)))) }
    }

    @Synchronized
    private fun submit(user: String, body: JSONObject): Feedback {
        val requestId = body.getString("requestId")
        // A retried request gets the entry it already made.
        feedback.firstOrNull { it.userId == user && it.requestId == requestId }?.let { return it }
        val rating = body.getInt("rating").takeIf { it in 0..10 } ?: throw Refusal("Choose a rating from 0 to 10.")
        val comment = body.optString("comment").trim().takeIf { it.length <= 500 } ?: throw Refusal("Keep comments to 500 characters.")
        val attachment = body.optString("attachment")
        if (attachment.isNotEmpty() && server.funding.proofs[attachment]?.userId != user) throw Refusal("Attach the screenshot again.")
        val entry = Feedback("FB-%06d".format(references.incrementAndGet()), user, requestId, rating, comment, attachment, Instant.now())
        feedback += entry
        return entry
    }

    private fun json(entry: Feedback) = JSONObject().put("reference", entry.reference).put("rating", entry.rating).put("comment", entry.comment)
        .put("status", "Received").put("created", entry.at.toString()).put("attachment", entry.attachment)

    private companion object {
        fun policy(title: String, summary: String, vararg sections: Pair<String, List<JSONObject>>) = JSONObject().put("title", title)
            .put("meta", JSONObject().put("stamp", "Version 1").put("rows", JSONArray().put(JSONArray().put("Effective").put("1 January 2025"))))
            .put("summary", summary)
            .put("sections", JSONArray().apply { sections.forEachIndexed { i, (name, blocks) -> put(JSONObject().put("n", i + 1).put("title", name).put("blocks", JSONArray(blocks))) } })
            .put("copyright", "© The exchange")

        fun text(id: String, text: String) = JSONObject().put("kind", "text").put("id", id).put("text", text)

        fun bullets(vararg items: String) = JSONObject().put("kind", "bullets").put("items", JSONArray(items.toList()))

        fun table(head: List<String>, vararg rows: List<String>) = JSONObject().put("kind", "table").put("head", JSONArray(head))
            .put("rows", JSONArray().apply { rows.forEach { put(JSONArray(it)) } })
    }
}

// The exchange's notifications: each is sent to one account, or to every account when its user is
// null, and is read per account. The inbox lists the account's unread ones, the archive all of them;
// userList names the requesting account only once it has read the notification.
package com.brilelia.stubs.exchange

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class Notifications(private val server: ExchangeServer) {
    class Notice(val id: String, val userId: String?, val title: String, val message: String, val at: Instant) {
        val readers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val notices = CopyOnWriteArrayList<Notice>()

    init {
        server.post("v1/notification/getAllNotification") { call -> list(call, unread = true) }
        server.get("v1/notification/getAllClearedNotification") { call -> list(call, unread = false) }
        server.post("v1/notification/readNotification") { call ->
            val user = server.accounts.user(call).id
            val ids = call.body.getJSONArray("notifyId")
            val found = (0 until ids.length()).map { i -> mine(user).firstOrNull { it.id == ids.getString(i) } ?: throw Refusal("Notification not found.") }
            found.forEach { it.readers += user }
            ok(JSONObject().put("message", "Marked as read."))
        }
    }

    /** Sends a notification to [userId], or to every account when it is null. */
    fun notify(userId: String?, title: String, message: String): Notice =
        Notice(UUID.randomUUID().toString(), userId, title, message, Instant.now()).also { notices += it }

    private fun mine(user: String) = notices.filter { it.userId == null || it.userId == user }

    private fun list(call: Call, unread: Boolean): okhttp3.mockwebserver.MockResponse {
        val user = server.accounts.user(call).id
        val rows = JSONArray()
        mine(user).filter { !unread || user !in it.readers }.sortedByDescending { it.at }.forEach {
            val readers = JSONArray().apply { if (user in it.readers) put(JSONObject().put("usersId", user)) }
            rows.put(JSONObject().put("id", it.id).put("title", it.title).put("message", it.message).put("createdDate", it.at.toString()).put("userList", readers))
        }
        return ok(JSONObject().put("data", rows))
    }
}

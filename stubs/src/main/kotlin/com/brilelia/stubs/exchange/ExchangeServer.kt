// Replacement of the exchange backend the app calls (api.exchange.example and the forex socket host
// api.tradeapp.example), for tests and the start: REST under /webapi/v1/ and /webapi/v2/ on okhttp's
// mockwebserver, Socket.IO under /socket.io/ (SocketIo.kt). State lives in memory; every answer is
// computed from the request and that state.
package com.brilelia.stubs.exchange

import java.io.Closeable
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ExchangeServer : Closeable {
    private val routes = ConcurrentHashMap<String, (Call) -> MockResponse>()
    private val web = MockWebServer()
    val socket = SocketIo()

    // The areas, one file each. Each keeps its own state and registers its routes when built: a new
    // area is one line here.
    val accounts = Accounts(this)
    val markets = Markets(this)
    val favorites = Favorites(this)
    val wallet = Wallet(this)
    val profile = Profile(this)
    val tools = Tools(this)
    val forex = Forex(this)
    val kyc = Kyc(this)
    val convert = Convert(this)
    val express = Express(this)
    val recurring = Recurring(this)
    val notifications = Notifications(this)
    val earn = Earn(this)
    val rewards = Rewards(this)
    val support = Support(this)
    val content = Content(this)
    val funding = Funding(this)
    val spot = Spot(this)
    val p2p = P2p(this)

    /**
     * [path] is relative to /webapi/, e.g. "v1/user/getMyProfile" or "v2/mobile/auth/password"; a
     * path ending in "/" also takes every path below it (an id in the path).
     */
    fun get(path: String, handler: (Call) -> MockResponse) { routes["GET $path"] = handler }

    fun post(path: String, handler: (Call) -> MockResponse) { routes["POST $path"] = handler }

    /**
     * Starts on a free port of this machine and returns the `brilelia.hosts` value that points the
     * app's hosts at it.
     */
    fun start(): String {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        web.start(InetAddress.getLoopbackAddress(), 0)
        markets.open()
        forex.open()
        spot.open()
        return HOSTS.joinToString(",") { "$it=$baseUrl" }
    }

    val baseUrl: String get() = "http://${web.hostName}:${web.port}"

    override fun close() {
        markets.close()
        forex.close()
        spot.close()
        web.shutdown()
        socket.close()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = requireNotNull(request.requestUrl)
        if (url.encodedPath.startsWith("/socket.io/")) return socket.answer(request)
        val route = "${request.method} ${url.encodedPath.removePrefix("/webapi/")}"
        val handler = routes[route] ?: routes.entries.firstOrNull { it.key.endsWith("/") && route.startsWith(it.key) }?.value
        val response = try {
            handler?.invoke(Call(request)) ?: refused("Not found", 404)
        } catch (refusal: Refusal) {
            refused(refusal.message.orEmpty(), refusal.code)
        } catch (bad: Exception) {
            // Missing or malformed fields in the request.
            refused(bad.message ?: "Bad request", 400)
        }
        return response.setHeader("Date", httpDate(System.currentTimeMillis()))
    }

    private companion object {
        val HOSTS = listOf("api.exchange.example", "api.tradeapp.example")

        fun httpDate(ms: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(ms))
    }
}

/** One REST request. */
class Call(val request: RecordedRequest) {
    val body: JSONObject by lazy { request.body.readUtf8().ifBlank { "{}" }.let(::JSONObject) }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)

    val bearer: String? get() = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
}

/** Thrown by a handler to refuse a request with [message]; the app reads HTTP 200 with status false as a business error. */
class Refusal(message: String, val code: Int = 200) : Exception(message)

fun ok(json: JSONObject = JSONObject()): MockResponse = reply(200, json.put("status", true))

fun refused(message: String, code: Int = 200): MockResponse = reply(code, JSONObject().put("status", false).put("message", message))

private fun reply(code: Int, json: JSONObject) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json").setBody(json.toString())

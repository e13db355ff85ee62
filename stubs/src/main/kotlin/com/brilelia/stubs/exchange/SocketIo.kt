// The exchange's Socket.IO server (v4, Engine.IO 4; io.socket:socket.io-server) on the same port as the
// REST replacement. Its websocket transport runs over mockwebserver's WebSocket upgrade, its polling
// transport over a servlet view of each request (answered at once: no long poll). All engine work runs
// on one thread.
package com.brilelia.stubs.exchange

import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.EngineIoWebSocket
import io.socket.engineio.server.utils.ParseQS
import io.socket.socketio.server.SocketIoNamespace
import io.socket.socketio.server.SocketIoServer
import jakarta.servlet.ReadListener
import jakarta.servlet.ServletInputStream
import jakarta.servlet.ServletOutputStream
import jakarta.servlet.WriteListener
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.PrintWriter
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.Executors
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class SocketIo : Closeable {
    private val loop = Executors.newSingleThreadScheduledExecutor { Thread(it, "exchange-socket").apply { isDaemon = true } }
    private val engine = EngineIoServer(
        EngineIoServerOptions.newFromDefault().apply { setAllowSyncPolling(true); setScheduledExecutorService(loop) },
    )
    private val io = SocketIoServer(engine)

    /** The default namespace the app's sockets join. Use it from [onLoop]. */
    val namespace: SocketIoNamespace get() = io.namespace("/")

    /** Runs [work] on the socket thread. */
    fun onLoop(work: () -> Unit) {
        if (!loop.isShutdown) loop.execute(work)
    }

    fun broadcast(event: String, payload: JSONObject) = onLoop { namespace.broadcast(null, event, payload) }

    fun answer(request: RecordedRequest): MockResponse {
        val query = ParseQS.decode(request.requestUrl?.encodedQuery)
        if (query["transport"] == "websocket") {
            return MockResponse().withWebSocketUpgrade(Connection(query, request.headers.toMultimap()).listener)
        }
        return loop.submit<MockResponse> { poll(request) }.get()
    }

    override fun close() {
        loop.submit { engine.shutdown() }.get()
        loop.shutdownNow()
    }

    private inner class Connection(private val query: Map<String, String>, private val headers: Map<String, List<String>>) : EngineIoWebSocket() {
        @Volatile private var socket: WebSocket? = null

        override fun getQuery() = query
        override fun getConnectionHeaders() = headers
        override fun write(message: String) { socket?.send(message) }
        override fun write(message: ByteArray) { socket?.send(message.toByteString()) }
        override fun close() { socket?.close(1000, null) }

        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                onLoop { engine.handleWebSocket(this@Connection) }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = onLoop { emit("message", text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onLoop { emit("message", bytes.toByteArray()) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onLoop { emit("close") }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onLoop { emit("error", "websocket failure", t.message.orEmpty()) }
        }
    }

    /** Hands one polling request to the engine through the servlet calls it makes. */
    private fun poll(request: RecordedRequest): MockResponse {
        val body = request.body.readByteArray()
        val input = body.inputStream()
        val output = ByteArrayOutputStream()
        val writer = PrintWriter(output.writer(Charsets.UTF_8), true)
        val attributes = mutableMapOf<String, Any?>()
        val response = MockResponse()
        // Any HttpServletRequest method not in this table throws UnsupportedOperationException,
        // which a servlet container's request would not do, and isAsyncSupported and
        // isAsyncStarted always answer false.
        val servletRequest = servlet<HttpServletRequest> { name, args ->
            when (name) {
                "getQueryString" -> request.requestUrl?.encodedQuery
                "getMethod" -> request.method
                "getHeader" -> request.getHeader(args[0] as String)
                "getHeaderNames" -> Collections.enumeration(request.headers.names())
                "getHeaders" -> Collections.enumeration(request.headers.values(args[0] as String))
                "setAttribute" -> attributes.put(args[0] as String, args[1])
                "getAttribute" -> attributes[args[0]]
                "isAsyncSupported", "isAsyncStarted" -> false
                "getContentLength" -> body.size
                "getInputStream" -> object : ServletInputStream() {
                    override fun read() = input.read()
                    override fun read(b: ByteArray, off: Int, len: Int) = input.read(b, off, minOf(len, b.size - off))
                    override fun isFinished() = input.available() == 0
                    override fun isReady() = true
                    // A container's input stream accepts a read listener; this one throws.
                    override fun setReadListener(listener: ReadListener) = throw UnsupportedOperationException()
                }
                else -> throw UnsupportedOperationException(name)
            }
        }
        // Any HttpServletResponse method not listed throws UnsupportedOperationException.
        // setHeader adds a value, as addHeader does, where a container replaces earlier values.
        // setContentLength and setCharacterEncoding are ignored, so the writer stays UTF-8
        // whatever encoding is requested.
        val servletResponse = servlet<HttpServletResponse> { name, args ->
            when (name) {
                "setStatus" -> response.setResponseCode(args[0] as Int).let {}
                "setContentType" -> response.setHeader("Content-Type", args[0] as String).let {}
                "addHeader", "setHeader" -> response.addHeader(args[0] as String, args[1] as String).let {}
                "setContentLength", "setCharacterEncoding" -> Unit
                "getWriter" -> writer
                "getOutputStream" -> object : ServletOutputStream() {
                    override fun write(b: Int) = output.write(b)
                    override fun isReady() = true
                    // A container's output stream accepts a write listener; this one throws.
                    override fun setWriteListener(listener: WriteListener) = throw UnsupportedOperationException()
                }
                else -> throw UnsupportedOperationException(name)
            }
        }
        engine.handleRequest(servletRequest, servletResponse)
        writer.flush()
        return response.setBody(Buffer().write(output.toByteArray()))
    }

    private inline fun <reified T> servlet(crossinline answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: emptyArray())
        } as T
}

package com.brilelia.stubs.verification

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * The session-status WebSocket (`/ws/session_status/?session_token=&device_id=`): on connect and on
 * every change of the session it pushes `{current_step, current_step_v2}`. The stub finishes each
 * step's work before it answers, so both always name the same step.
 */
internal class SessionStatusSocket(private val sessions: Sessions) : Area {

    override fun handle(call: Call): MockResponse? {
        call.match("GET", "/ws/session_status/") ?: return null
        val session = sessions.byToken(call.query("session_token"))
            ?: throw HttpError(403, "Invalid or missing session token.")
        return MockResponse().withWebSocketUpgrade(Listener(session))
    }

    private inner class Listener(private val session: Session) : WebSocketListener() {
        private var socket: WebSocket? = null
        private val push: (Session) -> Unit = { socket?.send(message(it)) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            session.listeners += push
            webSocket.send(message(session))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            onClosed(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            session.listeners -= push
            socket = null
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            session.listeners -= push
            socket = null
        }
    }

    private fun message(session: Session): String = json(mapOf(
        "current_step" to session.currentStep,
        "current_step_v2" to session.currentStep,
        "status" to sessions.status(session),
    ))
}

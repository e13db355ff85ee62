package me.didit.sdk.core.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * SessionStatusMonitor — Observes backend session state over WebSocket.
 *
 * Connects to: <base url with ws/wss scheme>/ws/session_status/
 *   ?session_token=TOKEN&device_id=DEVICE_ID
 *
 * The backend pushes JSON messages carrying `current_step` and `current_step_v2`.
 *
 * The monitor calls [onProcessing] with `true` when:
 *   - a step is known (`current_step`, or the last one seen) AND `current_step_v2` differs from it
 *   → meaning the backend is in an intermediate processing state for that step.
 */
internal class SessionStatusMonitor {

    private companion object {
        const val NORMAL_CLOSURE = 1000
    }

    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var webSocket: WebSocket? = null
    private var onProcessing: ((Boolean, String?) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var stopped = false
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5

    /** Hold the latest step so we can compare it against current_step_v2. */
    private var lastStep: String? = null

    /**
     * Open the WebSocket connection and start listening.
     * @param onProcessing called on the main thread with (isProcessing, stepName)
     */
    fun start(onProcessing: (Boolean, String?) -> Unit) {
        if (webSocket != null) return
        this.onProcessing = onProcessing
        stopped = false
        reconnectAttempts = 0
        connect()
    }

    /** Close the WebSocket and release resources. */
    fun stop() {
        // This is set before clearing, so callbacks the listener has already queued see it and do
        // nothing.
        stopped = true
        mainHandler.removeCallbacksAndMessages(null)
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
        onProcessing = null
        lastStep = null
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    private fun connect() {
        // Without a token or context, nothing connects and no retry is scheduled.
        val token = DiditSdk.sessionToken ?: return
        val context = DiditSdk.getApplicationContext() ?: return
        val deviceId = DeviceIdentifier.getDeviceId(context)

        // The API base URL is reused with its scheme mapped to ws or wss.
        val base = ApiConfig.baseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val url = "$base/ws/session_status/?session_token=$token&device_id=$deviceId"

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FLOW][SessionStatusMonitor] Connecting: $base/ws/session_status/")

        val request = Request.Builder().url(url).build()
        webSocket = client.newWebSocket(request, Listener())
    }

    private fun handle(text: String) {
        val json = try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            // Malformed or non-object messages are ignored.
            return
        }

        val step = json.get("current_step")?.let { if (it.isJsonNull) null else it.asString }
        if (step != null) lastStep = step

        // Messages without current_step_v2 only update lastStep and never invoke the callback.
        val v2 = json.get("current_step_v2")?.let { if (it.isJsonNull) null else it.asString } ?: return

        // Backend is processing when v2 differs from the known step (current or last seen)
        val baseStep = step ?: lastStep
        // Example: no current_step, lastStep "A", v2 "B" gives (true, "A"). If no step has ever
        // been seen, the result is always false.
        val isProcessing = baseStep != null && v2 != baseStep

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FLOW][SessionStatusMonitor] current_step=$baseStep, current_step_v2=$v2 -> backendProcessing=$isProcessing")
        onProcessing?.invoke(isProcessing, baseStep)
    }

    private fun scheduleReconnect() {
        // Retrying stops after five consecutive attempts without a message.
        if (stopped || reconnectAttempts >= maxReconnectAttempts) return
        reconnectAttempts++
        webSocket = null
        // Delays for attempts 1 to 5 are 1s, 2s, 4s, 8s and 16s. The 30s cap is never reached
        // while the limit is five.
        val delay = minOf(2.0.pow(reconnectAttempts - 1) * 1000, 30_000.0).toLong()
        mainHandler.postDelayed({ if (!stopped) connect() }, delay)
    }

    // -------------------------------------------------------------------------
    // WebSocket callback
    // -------------------------------------------------------------------------

    private inner class Listener : WebSocketListener() {
        override fun onMessage(ws: WebSocket, text: String) {
            mainHandler.post {
                // Messages from a socket that has since been replaced or stopped are dropped. Any
                // accepted message restores the full retry budget.
                if (stopped || webSocket !== ws) return@post
                reconnectAttempts = 0
                handle(text)
            }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post {
                if (!stopped && webSocket === ws) scheduleReconnect()
            }
        }

        override fun onClosed(ws: WebSocket, code: Int, reason: String) {
            mainHandler.post {
                if (!stopped && webSocket === ws) scheduleReconnect()
            }
        }
    }
}

package me.didit.sdk.features.face.webview

import android.util.Log
import android.webkit.JavascriptInterface
import me.didit.sdk.core.utils.SdkLogger
import org.json.JSONObject

/**
 * JavaScript interface for the JS -> Android bridge.
 * Parses JSON messages from web content and forwards a non-empty `event` value.
 */
internal class SdkBridgeInterface(
    private val onMessage: (event: String) -> Unit
) {
    /**
     * Invoked on the WebView's JavaScript bridge thread, so onMessage runs off the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            val json = JSONObject(message)
            val event = json.optString("event", "")
            if (event.isNotEmpty()) {
                onMessage(event)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[SdkBridge] Failed to parse message: $message")
            }
        }
    }
}

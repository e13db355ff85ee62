package me.didit.sdk.features.face.webview

import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView


import kotlinx.coroutines.delay

import me.didit.sdk.core.utils.SdkLogger

private const val TAG = "DiditSDK"

/**
 * Composable that displays an Active Liveness web flow inside a WebView.
 *
 * Key behaviors:
 * - Auto-grant camera permissions
 * - Inject JavaScript to detect front camera video element
 * - Call onReady once the JS bridge signals readiness
 * - Black background
 * - 5s fallback timer (if JS bridge fails to respond)
 *
 * @param url The web app URL to load
 * @param onReady Called when the underlying web app is ready to show its UI
 * @param onComplete Called when liveness detection completes successfully
 * @param onError Called when an error occurs
 */
@Composable
internal fun ActiveLivenessWebView(
    url: String,
    onReady: () -> Unit,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit
) {
    val handler = remember { Handler(Looper.getMainLooper()) }
    val currentOnReadyState = rememberUpdatedState(onReady)
    val currentOnReady by currentOnReadyState
    val currentOnComplete by rememberUpdatedState(onComplete)
    val currentOnError by rememberUpdatedState(onError)

    // Use a mutable holder so update lambda can see the WebView created in factory
    val holder = remember { ActiveLivenessWebViewHolder() }
    var hasSignaledReady by remember { mutableStateOf(false) }
    // Guard against double-invoking onComplete/onError when both
    // onReceivedError and sdk-result URL fire in the same failure scenario
    var hasHandledResult by remember { mutableStateOf(false) }

    // Keyed on the state holder, which stays the same object, so this lambda is built once yet
    // still calls the latest onReady. hasSignaledReady makes repeat calls from the bridge, the
    // timer and errors no-ops.
    val signalReady: () -> Unit = remember(currentOnReadyState) {
        {
            if (!hasSignaledReady) {
                hasSignaledReady = true
                currentOnReady()
            }
        }
    }

    // 5s fallback timer: auto-signal ready if JS bridge hasn't responded
    LaunchedEffect(Unit) {
        // Starts once when this composable enters composition, independent of page loads.
        delay(5000L)
        if (!hasSignaledReady) {
            if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] 5s timeout - auto-signaling ready")
            handler.post {
                signalReady()
            }
        }
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = true
                    javaScriptCanOpenWindowsAutomatically = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }

                setBackgroundColor(Color.BLACK)

                // Hide scrollbars
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false

                // JS interface for ready signals
                addJavascriptInterface(
                    SdkBridgeInterface { event ->
                        if (event == "ready" || event == "cameraReady") {
                            if (SdkLogger.isEnabled) {
                                Log.i(TAG, "[ActiveLivenessWebView] JS bridge signaled: $event")
                            }
                            // JavaScript interface callbacks arrive off the main thread, so the
                            // ready signal is posted to the main looper before touching Compose
                            // state.
                            handler.post {
                                signalReady()
                            }
                        }
                    },
                    "sdkBridge"
                )

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        val requestUrl = request.url
                        // Any navigation whose path contains "/sdk-result" is consumed and never
                        // loaded. hasHandledResult is shared with onReceivedError, so at most one
                        // of onComplete or onError fires per loaded URL.
                        if (requestUrl.path?.contains("/sdk-result") == true) {
                            if (!hasHandledResult) {
                                hasHandledResult = true
                                handleSdkResult(requestUrl, currentOnComplete, currentOnError)
                            }
                            return true
                        }
                        return false
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        // Runs on every finished page load, including reloads after a URL change.
                        super.onPageFinished(view, url)
                        // Inject JS to detect front camera video element
                        injectCameraDetectionScript(view)
                    }

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError
                    ) {
                        // Only main-frame failures are reported; failed subresources such as
                        // images or scripts are ignored.
                        if (request.isForMainFrame) {
                            val description = error.description?.toString()
                            if (SdkLogger.isEnabled) Log.e(TAG, "[ActiveLivenessWebView] Navigation error: ${description ?: "unknown"}")
                            // Signal ready before reporting the error
                            handler.post {
                                signalReady()
                            }
                            if (!hasHandledResult) {
                                hasHandledResult = true
                                handler.post {
                                    currentOnError("network_error", description)
                                }
                            }
                        }
                    }
                }

                // Auto-grant camera permissions to the origin of the loaded web app
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        // Grants only when the requesting origin matches the scheme, host and port
                        // of the loaded URL; a null origin, or no loaded URL after disposal,
                        // always denies.
                        if (!isSameOrigin(request.origin, holder.loadedUrl)) {
                            if (SdkLogger.isEnabled) Log.w(TAG, "[ActiveLivenessWebView] Denying permission for origin: ${request.origin}")
                            request.deny()
                            return
                        }
                        if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] Auto-granting permission: ${request.resources.joinToString()}")
                        request.grant(request.resources)
                    }
                }

                if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] Loading URL: $url")
                // Set before loadUrl so permission requests from the first page already have an
                // origin to compare against.
                holder.loadedUrl = url
                loadUrl(url)
                holder.webView = this
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { webView ->
            // Only reload when the URL actually changes
            if (holder.loadedUrl != url) {
                // Resetting both guards lets the new page signal ready and report a result again.
                // The 5s fallback is keyed on Unit and does not restart here.
                hasSignaledReady = false
                hasHandledResult = false
                if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] Loading URL: $url")
                holder.loadedUrl = url
                webView.loadUrl(url)
            }
        }
    )

    DisposableEffect(Unit) {
        onDispose {
            if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] Disposing WebView")
            // stopLoading runs before destroy. Clearing loadedUrl makes any later permission
            // request deny.
            holder.webView?.stopLoading()
            holder.webView?.destroy()
            holder.webView = null
            holder.loadedUrl = null
        }
    }
}

/**
 * Returns true when [origin] has the same scheme, host and port as [url].
 */
private fun isSameOrigin(origin: Uri?, url: String?): Boolean {
    if (origin == null || url == null) return false
    val expected = Uri.parse(url)
    return origin.scheme.equals(expected.scheme, ignoreCase = true) &&
        origin.host.equals(expected.host, ignoreCase = true) &&
        effectivePort(origin) == effectivePort(expected)
}

private fun effectivePort(uri: Uri): Int {
    if (uri.port != -1) return uri.port
    return when (uri.scheme?.lowercase()) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }
}

/**
 * Parses SDK result URL parameters and notifies the corresponding callback.
 */
private fun handleSdkResult(
    url: Uri,
    onComplete: () -> Unit,
    onError: (code: String, message: String?) -> Unit
) {
    val status = url.getQueryParameter("status")
    val code = url.getQueryParameter("code")
    val rawMessage = url.getQueryParameter("message")
    // getQueryParameter already returns the decoded value, so it is used as is.
    val message = rawMessage
    if (SdkLogger.isEnabled) Log.i(TAG, "[ActiveLivenessWebView] SDK result: status=$status, code=$code")
    // Any status other than "success", including a missing one, is reported as an error, with the
    // code defaulting to "unknown".
    if (status == "success") {
        onComplete()
    } else {
        onError(code ?: "unknown", message)
    }
}

/**
 * Injects JavaScript to detect when the front camera video element is ready:
 * queries for a video element and checks its readyState.
 */
private fun injectCameraDetectionScript(webView: WebView) {
    // readyState >= 2 means the video has current frame data. The observer and the 200 ms poll
    // both stop on the first success, and after 5s at the latest. If body is null, only the poll
    // runs.
    val js = """
        (function() {
            var checkCamera = function() {
                var video = document.querySelector('video');
                if (video && video.readyState >= 2) {
                    if (window.sdkBridge) {
                        window.sdkBridge.postMessage(JSON.stringify({event: 'cameraReady'}));
                    }
                    return true;
                }
                return false;
            };
            if (checkCamera()) return;
            var observer = new MutationObserver(function(mutations) {
                if (checkCamera()) { observer.disconnect(); }
            });
            if (document.body) {
                observer.observe(document.body, { childList: true, subtree: true });
            }
            var interval = setInterval(function() {
                if (checkCamera()) { clearInterval(interval); observer.disconnect(); }
            }, 200);
            setTimeout(function() { clearInterval(interval); observer.disconnect(); }, 5000);
        })();
    """.trimIndent()
    webView.evaluateJavascript(js, null)
}

/*
 * Shows a dialog that hosts a Turnstile widget in a WebView and reports the widget's token through
 * onVerified. The page is built inline, loaded under an app-origin URL, and stores its outcome in
 * a page global. A coroutine polls that global every 500 ms, but only while the WebView's URL
 * passes trusted(). The delivered flag ends the polling and ensures the callback fires once, and
 * disposal destroys the WebView.
 */
package com.brilelia.nativeapp.ui

import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The URL serves as both base and history URL, so the inline HTML gets that origin and view.url
 * reports it, which trusted() then accepts.
 */
internal fun WebView.loadNativeSecurityDocument(url: String, html: String) {
    loadDataWithBaseURL(url, html, "text/html", "UTF-8", url)
}

@Composable
fun NativeSecurityChallenge(
    action: String,
    siteKey: String,
    onVerified: (String) -> Unit,
    onCancel: () -> Unit
) {
    val origin = Uri.parse("https://app.example")
    val trustedUrl = "https://app.example/_native_security?action=$action"

    // Only the challenge page on the app origin for this action counts as trusted.
    fun trusted(current: String?): Boolean {
        // A null URL, for example before anything has loaded, counts as untrusted.
        val uri = Uri.parse(current ?: return false) ?: return false
        // Android's Uri reports -1 for an absent port, so a URL with an explicit :443 gives 443,
        // not -1, and fails this check.
        return uri.scheme == origin.scheme &&
            uri.host == origin.host &&
            uri.port == origin.port &&
            uri.path == "/_native_security" &&
            uri.getQueryParameter("action") == action
    }

    // Both values are interpolated raw into the HTML below, so restricting them keeps quotes and
    // markup out; if either fails, html is empty and is never loaded.
    val validAction = action in setOf("login", "register", "recovery")
    val validSiteKey = siteKey.matches(Regex("^[A-Za-z0-9_-]{1,200}$"))
    val html = if (!validAction || !validSiteKey) "" else """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
        <style>body{margin:0;background:#101114;color:white;display:grid;place-items:center;min-height:260px}</style>
        <script>window.gabbarTurnstileResult={};function verified(token){window.gabbarTurnstileResult={token:token};}
        function failed(){window.gabbarTurnstileResult={error:'failed'};}</script>
        <script src="https://challenges.cloudflare.com/turnstile/v0/api.js" async defer></script></head>
        <body><div class="cf-turnstile" data-sitekey="$siteKey" data-action="$action" data-theme="dark"
        data-callback="verified" data-error-callback="failed" data-expired-callback="failed"></div></body></html>"""
    var webView by remember { mutableStateOf<WebView?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Setting this ends the polling loop and also blocks a late callback from calling onVerified
    // twice.
    var delivered by remember { mutableStateOf(false) }
    // The polling coroutine outlives recompositions, so it reads the latest onVerified through
    // this instead of the one captured first.
    val currentOnVerified by rememberUpdatedState(onVerified)

    // Poll the page for the Turnstile result until a token has been delivered.
    LaunchedEffect(webView) {
        // The effect restarts when webView changes; while webView is null each pass only waits.
        while (!delivered) {
            delay(500)
            val view = webView
            if (view != null && trusted(view.url)) {
                view.evaluateJavascript("JSON.stringify(window.gabbarTurnstileResult || {})") { raw ->
                    if (trusted(view.url) && !delivered) {
                        // The raw value is JSON-encoded twice, for example
                        // "\"{\\\"token\\\":\\\"abc\\\"}\"". nextValue() yields the inner string
                        // {"token":"abc"}, which is then parsed. A cast or parse failure leaves
                        // result null.
                        val result = runCatching { JSONObject(JSONTokener(raw).nextValue() as String) }.getOrNull()
                        val token = result?.optString("token").orEmpty()
                        when {
                            // A blank or over-long token is ignored and polling simply continues.
                            token.isNotBlank() && token.length <= 2048 -> {
                                delivered = true
                                currentOnVerified(token)
                            }
                            // An error only shows a message; polling keeps running, so a later
                            // token can still be delivered.
                            !result?.optString("error").isNullOrBlank() -> errorText =
                                "Verification expired or failed. Close and retry."
                        }
                    }
                }
            }
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the dialog leaves composition, so the native WebView is released exactly
            // here and the poller then sees null.
            webView?.apply { stopLoading(); destroy() }
            webView = null
        }
    }
    // Back press and outside taps are disabled, which leaves the Cancel button as the normal way
    // out.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = MaterialTheme.shapes.large) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Security verification", style = MaterialTheme.typography.titleLarge)
                Text("Complete this check to continue in Gabbar.")
                errorText?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                AndroidView(
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                    factory = { context ->
                        WebView(context).apply {
                            // Matches the page's #101114 background, so the view looks the same
                            // before and after the page paints.
                            setBackgroundColor(Color.rgb(16, 17, 20))
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                allowFileAccess = false
                                allowContentAccess = false
                                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            }
                            // The widget loads from a host other than the base URL, so its cookies
                            // are third-party relative to the page.
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            webViewClient = object : WebViewClient() {
                                // Returning true cancels the load, so the main frame can only
                                // navigate to URLs that pass trusted(); subframes such as the
                                // widget's load freely.
                                override fun shouldOverrideUrlLoading(
                                    view: WebView,
                                    request: WebResourceRequest
                                ): Boolean =
                                    request.isForMainFrame &&
                                        !trusted(request.url.toString())

                                override fun onReceivedError(
                                    view: WebView,
                                    request: WebResourceRequest,
                                    error: WebResourceError
                                ) {
                                    // Failures in subresources or frames are ignored; only a
                                    // failed top-level page shows a message.
                                    if (request.isForMainFrame) {
                                        errorText = "Could not load verification. Close and retry."
                                    }
                                }

                                override fun onReceivedHttpError(
                                    view: WebView,
                                    request: WebResourceRequest,
                                    errorResponse: WebResourceResponse
                                ) {
                                    if (request.isForMainFrame) {
                                        errorText = "Verification unavailable (${errorResponse.statusCode}). Close and retry."
                                    }
                                }
                            }
                            // Assigning this state inside the factory restarts the LaunchedEffect
                            // with a non-null view, which starts the polling.
                            webView = this
                            if (validAction && validSiteKey) {
                                loadNativeSecurityDocument(trustedUrl, html)
                            } else {
                                errorText = "Security verification is unavailable. Please retry later."
                            }
                        }
                    }
                )
                // Cancel leaves cleanup to disposal; whether the dialog actually closes depends on
                // what onCancel does.
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}

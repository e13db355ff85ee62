package me.didit.sdk.features.face.webview

import android.webkit.WebView

/**
 * Holds the hidden WebView and the URL it has loaded.
 */
internal class ActiveLivenessWebViewHolder {
    /**
     * Nothing here keeps loadedUrl in step with the page webView actually shows.
     */
    var webView: WebView? = null
    var loadedUrl: String? = null
}

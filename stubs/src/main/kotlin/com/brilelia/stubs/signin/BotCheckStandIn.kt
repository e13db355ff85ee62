// Plain stand-in for the web bot check's service (its script does not run under Robolectric): it
// answers the challenge page's poll in the app's WebView with a token of the exchange replacement.
package com.brilelia.stubs.signin

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object BotCheckStandIn {
    /**
     * Lets the open challenge poll its page once ([passTime] moves the app's clock on by the given
     * milliseconds), and hands it [token] as the check's result.
     */
    fun solve(token: String, passTime: (Long) -> Unit) {
        val web = checkNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView)) { "No challenge page open" }
        passTime(600)
        // The page's answer comes back JSON-encoded, as evaluateJavascript delivers it.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONObject().put("token", token).toString()))
    }

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}

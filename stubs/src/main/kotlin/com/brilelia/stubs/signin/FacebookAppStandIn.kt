// A plain stand-in for the phone's Facebook app (package com.facebook.katana), a sign-in service the
// Robolectric host does not have. [install] puts the app's login activity into the package manager,
// where the Facebook SDK looks for it; [answer] then plays, for a login the app started, what the
// phone does: it opens the SDK's FacebookActivity for the app (Robolectric starts no activity of its
// own), lets the Facebook app answer the SDK's login request there with an access token for [user]
// (or with a cancel when there is none), and hands FacebookActivity's result back to the activity
// that started the login. The Facebook SDK and the app's code run unchanged on it.
package com.brilelia.stubs.signin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object FacebookAppStandIn {
    const val PACKAGE = "com.facebook.katana"
    private const val LOGIN_ACTIVITY = "com.facebook.katana.ProxyAuth"
    private const val SDK_ACTIVITY = "com.facebook.FacebookActivity"

    /** The email of the Facebook user signed in to the app; null: the user cancels the login. */
    @Volatile var user: String? = null

    /**
     * How Facebook vouches for its user to the app's backend: registers a new access token for an
     * email there and returns it (e.g. the exchange replacement's identityCredential).
     */
    @Volatile var tokens: (email: String) -> String = { UUID.randomUUID().toString() }

    private val userIds = ConcurrentHashMap<String, String>()
    private val key = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")

    /** Installs the Facebook app, with its login activity, on the device. */
    fun install(context: Context) {
        val application = ApplicationInfo().apply { packageName = PACKAGE }
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = application
                activities = arrayOf(
                    ActivityInfo().apply {
                        name = LOGIN_ACTIVITY
                        packageName = PACKAGE
                        applicationInfo = application
                        exported = true
                    },
                )
            },
        )
    }

    /**
     * Carries out the Facebook login that [starter] has started, if it has: returns false while
     * none is waiting.
     */
    fun answer(starter: Activity): Boolean {
        val started = shadowOf(starter).peekNextStartedActivityForResult()
        if (started?.intent?.component?.className != SDK_ACTIVITY) return false
        shadowOf(starter).nextStartedActivityForResult
        val sdk = Class.forName(SDK_ACTIVITY).getDeclaredConstructor().newInstance() as Activity
        val controller = ActivityController.of(sdk, started.intent)
        shadowOf(sdk).setCallingActivity(starter.componentName)
        controller.setup()
        // The SDK's login request to the Facebook app, and the app's answer.
        val request = checkNotNull(shadowOf(sdk).nextStartedActivityForResult) { "The Facebook SDK did not ask the Facebook app to log in" }
        check(request.intent.component == ComponentName(PACKAGE, LOGIN_ACTIVITY)) { "Unexpected request ${request.intent}" }
        val email = user
        if (email == null) {
            shadowOf(sdk).receiveResult(request.intent, Activity.RESULT_CANCELED, Intent().putExtra("error", "access_denied"))
        } else {
            shadowOf(sdk).receiveResult(request.intent, Activity.RESULT_OK, login(request.intent, email))
        }
        shadowOf(starter).receiveResult(started.intent, shadowOf(sdk).resultCode, shadowOf(sdk).resultIntent)
        controller.pause().stop().destroy()
        return true
    }

    /** A granted login: the access token, its permissions and the user it belongs to. */
    private fun login(request: Intent, email: String): Intent {
        val userId = userIds.getOrPut(email) { (100_000_000_000_000L + userIds.size).toString() }
        val payload = JSONObject().put("algorithm", "HMAC-SHA256").put("user_id", userId)
            .put("issued_at", System.currentTimeMillis() / 1000).toString().toByteArray()
        val signature = Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(payload)
        val encoder = Base64.getEncoder()
        return Intent()
            .putExtra("access_token", tokens(email))
            .putExtra("expires_in", (60L * 24 * 3600).toString())
            .putExtra("granted_scopes", request.getStringExtra("scope").orEmpty())
            .putExtra("graph_domain", "facebook")
            .putExtra("signed_request", encoder.encodeToString(signature) + "." + encoder.encodeToString(payload))
            .putExtra("e2e", request.getStringExtra("e2e"))
            .putExtra("state", request.getStringExtra("state"))
    }
}

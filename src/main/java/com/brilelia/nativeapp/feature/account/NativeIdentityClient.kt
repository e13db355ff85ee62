/*
 * Runs native sign-in ceremonies for an activity and returns one string: a passkey assertion JSON,
 * a Google ID token or a Facebook access token. credential picks the ceremony by method name.
 * Passkey and Google go through a lazily created Credential Manager, while Facebook suspends on a
 * continuation that the Facebook SDK resumes. The Facebook result comes back through the activity,
 * so the host must forward onActivityResult here while a login is pending and call dispose when it
 * is done. Recognized failures become NativeIdentityFailure or CancellationException; other errors
 * propagate unchanged.
 */
package com.brilelia.nativeapp.feature.account

import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Android client for native federated and public-key ceremonies.
 *
 * Credential Manager supports Google sign-in and passkeys. Facebook uses the
 * Facebook Login SDK and yields its access token.
 */
class NativeIdentityClient(
    private val activity: ComponentActivity,
) {
    /**
     * Created on first use, so a Facebook-only sign-in never builds a Credential Manager.
     */
    private val credentials: CredentialManager by lazy {
        CredentialManager.create(activity)
    }
    private val callbacks: CallbackManager by lazy { CallbackManager.Factory.create() }
    /**
     * Non-null only while a Facebook login is waiting; every completion path clears it, and
     * onActivityResult treats it as the flag for forwarding results.
     */
    private var facebookPending: CancellableContinuation<String>? = null

    /**
     * Passkey needs an "options" object, Google needs googleClientId and nonce, and Facebook needs
     * facebookAppId and facebookClientToken; a missing "options" or "nonce" makes org.json throw
     * JSONException before any picker opens.
     */
    suspend fun credential(method: String, options: JSONObject): String = try {
        when (method) {
            "passkey" -> {
                val response = credentials.getCredential(
                    activity,
                    GetCredentialRequest(
                        listOf(GetPublicKeyCredentialOption(options.getJSONObject("options").toString()))
                    ),
                )
                (response.credential as? PublicKeyCredential)?.authenticationResponseJson
                    ?: error("Passkey sign-in could not be verified.")
            }
            "google" -> {
                val clientId = options.optString("googleClientId")
                // For example "123-abc.apps.googleusercontent.com" passes, while an empty or
                // missing value fails and require throws IllegalArgumentException with this
                // message.
                require(clientId.matches(Regex("^[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com$"))) {
                    "Google sign-in is unavailable. Please use your password."
                }
                val option = GetSignInWithGoogleOption.Builder(clientId)
                    .setNonce(options.getString("nonce"))
                    .build()
                val result = credentials.getCredential(activity, GetCredentialRequest(listOf(option)))
                val credential = result.credential
                // Any other credential type is rejected rather than parsed as a Google ID token.
                if (credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    GoogleIdTokenCredential.createFrom(credential.data).idToken
                } else error("Google sign-in could not be verified.")
            }
            "facebook" -> facebook(options)
            else -> error("Choose Google, Facebook or Passkey.")
        }
    } catch (cancelled: GetCredentialCancellationException) {
        // A dismissed picker surfaces as CancellationException, the same outcome as a cancelled
        // Facebook login.
        throw CancellationException("Sign-in cancelled")
    } catch (missing: NoCredentialException) {
        // Only the passkey and Google branches reach Credential Manager, so any method other than
        // passkey maps to NoGoogleAccount.
        val problem = if (method == "passkey") NativeIdentityProblem.NoPasskey else NativeIdentityProblem.NoGoogleAccount
        throw NativeIdentityFailure(problem)
    } catch (error: GetCredentialException) {
        // Logs only the exception class name, not its message.
        Log.w("GabbarIdentity", "$method credential failed: ${error.javaClass.simpleName}")
        // Passkey errors become PasskeyUnavailable, while Google errors are rethrown unchanged.
        if (method == "passkey") throw NativeIdentityFailure(NativeIdentityProblem.PasskeyUnavailable)
        throw error
    }

    private suspend fun facebook(options: JSONObject): String {
        val appId = options.optString("facebookAppId")
        val clientToken = options.optString("facebookClientToken")
        // The app ID must be digits only, so "12345" passes and "12a" or an empty string fails
        // with IllegalStateException.
        check(appId.matches(Regex("^[0-9]+$")) && clientToken.isNotBlank()) {
            "Facebook sign-in is unavailable. Please use your password."
        }
        // The SDK is configured once per process, so a later call with a different app ID is
        // caught by the check below instead of reinitializing.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.setApplicationId(appId)
            FacebookSdk.setClientToken(clientToken)
            FacebookSdk.setAutoLogAppEventsEnabled(false)
            FacebookSdk.setAdvertiserIDCollectionEnabled(false)
            FacebookSdk.sdkInitialize(activity.applicationContext)
            FacebookSdk.fullyInitialize()
        }
        check(FacebookSdk.getApplicationId() == appId) {
            "Facebook configuration changed. Restart Gabbar."
        }
        return suspendCancellableCoroutine { continuation ->
            facebookPending = continuation
            val manager = LoginManager.getInstance()
            // NATIVE_ONLY limits login to the installed Facebook app, which matches the
            // FacebookUnavailable message.
            manager.setLoginBehavior(LoginBehavior.NATIVE_ONLY)
            manager.registerCallback(
                callbacks,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(result: LoginResult) {
                        // Resumes only while the caller is still waiting, so a result that arrives
                        // after cancellation is dropped.
                        if (continuation.isActive) continuation.resume(result.accessToken.token)
                        facebookPending = null
                    }

                    override fun onCancel() {
                        // Cancelling makes the suspended call throw CancellationException.
                        continuation.cancel()
                        facebookPending = null
                    }

                    override fun onError(error: FacebookException) {
                        if (continuation.isActive) {
                            continuation.resumeWithException(
                                NativeIdentityFailure(NativeIdentityProblem.FacebookUnavailable),
                            )
                        }
                        facebookPending = null
                    }
                },
            )
            // If the caller's coroutine is cancelled, clearing the field stops onActivityResult
            // from forwarding later results.
            continuation.invokeOnCancellation { facebookPending = null }
            try {
                manager.logInWithReadPermissions(activity, listOf("public_profile", "email"))
            } catch (failure: Exception) {
                facebookPending = null
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        NativeIdentityFailure(NativeIdentityProblem.FacebookUnavailable),
                    )
                }
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false when no Facebook login is pending, so the host can handle the result
        // itself.
        if (facebookPending == null) return false
        return callbacks.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Cancels any waiting Facebook login; the owner should call this when the activity goes away.
     */
    fun dispose() {
        facebookPending?.cancel()
        facebookPending = null
    }
}

/**
 * Defaults to null, so composables must handle the case where no client is provided.
 */
val LocalNativeIdentityClient = staticCompositionLocalOf<NativeIdentityClient?> { null }

package com.brilelia.nativeapp.feature.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class VerifyIdentityCodeRequest(
    private val code: String,
    private val before: NativeAuthState,
    private val model: AuthViewModel,
    private val generation: Int,
) {
    suspend fun run() {
        try {
            // Rejects anything but exactly six ASCII digits before any network call is made.
            if (!Regex("^[0-9]{6}$").matches(code)) {
                throw IllegalArgumentException("Enter the six-digit code.")
            }
            val body = JSONObject().put("otp", code)
            // A TOTP step posts to finish with no kind; any other step posts to verify and sends
            // the step as the kind.
            val step = if (before.socialStep == "totp") "finish" else "verify"
            if (step == "verify") {
                body.put("kind", before.socialStep)
            }
            val response = model.api.request(
                "../v2/mobile/auth/identity/social/$step",
                body,
            )
            // The cooldown stops only after the server accepted the code, before the new identity
            // is applied.
            model.stopCooldown()
            model.acceptNativeIdentity(response)
        } catch (error: CancellationException) {
            // Keep structured concurrency intact; cancellation is not reported as a rejected code.
            throw error
        } catch (error: Exception) {
            model.mutable.update {
                it.copy(error = "The verification code could not be confirmed. Please retry.")
            }
        } finally {
            // Runs on success, failure and cancellation alike, so a finished current request never
            // leaves the busy flag set.
            clearIfCurrent()
        }
    }

    // Only the request that is still current may clear the busy flag.
    private fun clearIfCurrent() {
        if (generation != model.identityGeneration) {
            return
        }
        model.mutable.update { it.copy(busy = false) }
    }
}

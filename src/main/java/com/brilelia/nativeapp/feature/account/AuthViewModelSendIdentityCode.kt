package com.brilelia.nativeapp.feature.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AuthViewModel.sendIdentityCodeRequest(kind: String, country: String, value: String, generation: Int) {
    try {
        // Any kind other than "email" is sent as a phone number under "phoneno"; the value is
        // trimmed first.
        val body = JSONObject().put("kind", kind).put("countryCode", country).put(if (kind == "email") "email" else "phoneno", value.trim())
        api.request("../v2/mobile/auth/identity/social/send", body)
        mutable.update { it.copy(notice = "Verification code sent.") }
        cooldown(resendOnly = true)
    } catch (error: CancellationException) {
        // Rethrown so that cancellation propagates instead of being shown as a failed send.
        throw error
    } catch (_: Exception) {
        mutable.update { it.copy(error = "Could not send the verification code. Check your details and retry.") }
    } finally {
        // Only the latest identity request clears the in-flight flag.
        if (generation == identityGeneration) mutable.update { it.copy(inFlight = false) }
    }
}

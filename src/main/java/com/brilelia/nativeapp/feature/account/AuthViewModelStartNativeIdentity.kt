package com.brilelia.nativeapp.feature.account

import com.brilelia.nativeapp.feature.spot.SpotApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AuthViewModel.runNativeIdentity(
    method: String,
    email: String,
    credential: suspend (String, JSONObject) -> String,
    country: String,
    before: NativeAuthState,
    generation: Int,
    referral: String,
) {
    try {
    // Checked before any request, so passkey sign-in never reaches the server without a valid
    // email.
    if (method == "passkey" && !AuthRules.validEmail(email)) throw IllegalArgumentException("Enter your account email.")
    val config = api.request("../v2/mobile/auth/identity/config") as JSONObject
    val data = config.getJSONObject("data")
    val response = if (method == "passkey") {
            if (!data.optBoolean("passkeyEnabled")) {
                throw IllegalStateException("Passkey sign-in is not available in this app yet. Please use your password.")
            }
            val options = api.request(
                "../v2/mobile/auth/identity/passkey/start",
                JSONObject().put("email", email.trim()),
            ) as JSONObject
            val optionData = options.getJSONObject("data")
            val assertionJson = credential(method, optionData)
            api.request(
                "../v2/mobile/auth/identity/passkey/finish",
                JSONObject()
                    .put("challengeId", optionData.getString("challengeId"))
                    .put("response", JSONObject(assertionJson)),
            )
                as JSONObject
        } else {
            val nonceStart = api.request(
                "../v2/mobile/auth/identity/social/start",
                JSONObject().put("provider", method),
            ) as JSONObject
            // The provider nonce is added to the config data, so the credential callback receives
            // it along with the config fields.
            data.put("nonce", nonceStart.getJSONObject("data").getString("nonce"))
            val credentialValue = credential(method, data)
            // A referral already linked in the prior state wins; the typed referral is sent only
            // when that is blank.
            api.request(
                "../v2/mobile/auth/identity/social/authenticate",
                JSONObject()
                    .put("provider", method)
                    .put("credential", credentialValue)
                    .put("countryCode", country)
                    .put("referralId", before.linkedReferral.ifBlank { referral.trim() }),
            )
                as JSONObject
        }
    acceptNativeIdentity(response)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a sign-in error.
        throw error
    } catch (error: NativeIdentityFailure) {
        mutable.update { it.copy(error = error.problem.displayMessage) }
    } catch (error: Exception) {
        // Any other failure shows a generic retry message; the finally block
        // owns progress restoration.
        mutable.update {
            // For example, "passkey" yields "Could not complete Passkey sign-in."
            it.copy(error = "Could not complete ${method.replaceFirstChar { value -> value.uppercase() }} sign-in. Please retry or use your password.")
        }
    } finally {
        // Only the newest attempt clears progress, so a superseded attempt cannot end the loading
        // state of the run that replaced it.
        if (generation == identityGeneration) mutable.update { it.copy(loading = false, identityInFlight = null) }
    }
}

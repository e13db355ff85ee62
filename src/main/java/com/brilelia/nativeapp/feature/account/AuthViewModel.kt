/*
 * Drives the native sign-in, registration, password recovery and social or passkey identity flows,
 * and publishes one NativeAuthState for the UI to observe. Each public action first checks the
 * state for a busy request, a wait, a pending verification or a running identity flow, then marks
 * the state busy and launches a coroutine in viewModelScope. That coroutine loads server
 * capabilities through config. It then sends the request through perform, or parks it in pending
 * until challengeVerified supplies a security verification token. perform maps each server reply
 * to the next step and keeps the entered fields in details between steps. Identity flows take a
 * separate path, where identityGeneration stops replaced or cancelled flows from writing state.
 */
package com.brilelia.nativeapp.feature.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.spot.SpotApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val sessions = SessionRepository.get(application)
    private var api = SpotApi(sessions.store)
    /**
     * Single source of truth for the UI; every method reads and writes state through this flow,
     * and most guards read its current value synchronously before launching work.
     */
    private val mutable = MutableStateFlow(NativeAuthState())
    // Request waiting for a security verification token.
    private var pending: Pair<String, JSONObject>? = null
    /**
     * Fields entered on earlier steps (email, password, registration data, recovery code), reused
     * by later steps and by resend; replaced with an empty object whenever a flow finishes or
     * restarts.
     */
    private var details = JSONObject()
    /**
     * Challenge id from the mobile-code reply, sent back as mobileanonymousId when the SMS code is
     * proved.
     */
    private var mobileChallenge = ""
    /**
     * Job of the running countdown; cooldown and stopCooldown cancel it before starting or
     * clearing another.
     */
    private var countdown: Job? = null
    /**
     * Set only after config succeeds, so a failed capabilities call is retried by the next action.
     */
    private var configured = false
    private var turnstileEnabled = false
    /**
     * Most recent identity coroutine, cancelled by cancelNativeIdentity.
     */
    private var identityJob: Job? = null
    // Bumped whenever a native identity flow starts or is cancelled, so stale results are ignored.
    private var identityGeneration = 0
    val state: StateFlow<NativeAuthState> = mutable.asStateFlow()

    /**
     * Removes any value left under PENDING_KEY in the session store when this model is created;
     * mode does the same on every mode switch.
     */
    init { sessions.store.clear(PENDING_KEY) }

    // A custom endpoint is always rejected.
    constructor(application: Application, endpoint: String) : this(application) {
        check(false)
    }

    /**
     * Fetches capabilities once. A server that demands browser auth, or enables verification
     * without a site key, makes check throw IllegalStateException, whose message the caller's
     * catch shows as the error.
     */
    private suspend fun config() {
        if (configured) return
        val value = api.request("../v2/mobile/capabilities")
        check(!value.optBoolean("requiresBrowserAuth")) {
            "Native security verification is unavailable. Please try again later."
        }
        val challenge = value.optJSONObject("turnstile")
        turnstileEnabled = challenge?.optBoolean("enabled") == true
        val siteKey = challenge?.optString("siteKey").orEmpty()
        check(!turnstileEnabled || siteKey.isNotBlank()) { "Security verification is unavailable." }
        mutable.update { it.copy(siteKey = siteKey) }
        configured = true
    }

    /**
     * Switching mode is ignored while a request or native identity flow runs. Otherwise it drops
     * the pending request, entered details, mobile challenge and countdown, and keeps only the
     * loaded siteKey.
     */
    fun mode(value: String) {
        if (mutable.value.busy || mutable.value.nativeMethod != null) return
        pending = null
        details = JSONObject(); mobileChallenge = ""; countdown?.cancel()
        sessions.store.clear(PENDING_KEY)
        mutable.value = NativeAuthState(mode = value, siteKey = mutable.value.siteKey)
    }
    /**
     * Only a non-empty referral of at most 100 characters (CODE is 101) switches to Register and
     * is stored as linkedReferral, and only when no request is running.
     */
    fun registrationLink(referral: String) { if (referral.isNotEmpty() && referral.length < CODE) { if (!mutable.value.busy) { mode("Register"); mutable.update { it.copy(linkedReferral = referral) } } } }

    /**
     * Resends the current code by repeating the step that produced it from a copy of details. In
     * Login mode on step code, it posts to password again. On step mobile-code, it posts to
     * mobile-code. It is skipped during any wait or pending verification.
     */
    fun resend() {
        val state = mutable.value
        // The state is captured here, so the launched coroutine sees the step and mode as they
        // were at the tap.
        if (state.socialStep != null || state.busy || state.waitSeconds > 0 || pending != null || state.step !in listOf("code", "mobile-code")) return
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                config()
                val name = if (state.step == "mobile-code") "mobile-code" else when (state.mode) { "Register" -> "registration"; "Recover" -> "recovery"; else -> "password" }
                val action = when (state.mode) { "Register" -> "register"; "Recover" -> "recovery"; else -> "login" }
                val body = JSONObject(details.toString())
                // With verification enabled, the request waits in pending and busy drops so the UI
                // can show the challenge for action.
                if (turnstileEnabled) { pending = name to body; mutable.update { it.copy(busy = false, challengeAction = action) } }
                else perform(name, body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(error = e.message) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Returns true when it consumed the back press, in this order: identity flow, passkey email
     * prompt, running request, open challenge, recovery mode, then the password or security step
     * back to credentials. It returns false so the caller can handle navigation.
     */
    fun back(): Boolean {
        if (mutable.value.nativeMethod != null || mutable.value.socialStep != null) { cancelNativeIdentity(); return true }
        if (mutable.value.passkeyEmailRequested) { mutable.update { it.copy(passkeyEmailRequested = false) }; return true }
        if (mutable.value.busy) return true
        if (mutable.value.challengeAction != null) { cancelChallenge(); return true }
        if (mutable.value.mode == "Recover") { mode("Login"); return true }
        if (mutable.value.step != "password" && mutable.value.step != "security") return false
        details = JSONObject(); mutable.update { it.copy(step = "credentials", error = null) }
        return true
    }

    fun cancelChallenge() { pending = null; mutable.update { it.copy(challengeAction = null, error = "Security verification cancelled. Retry to continue.") } }
    /**
     * Accepts only a non-blank token of at most 2048 characters while idle. The parked body gets
     * turnstileToken added and goes to perform, whose finally clears busy.
     */
    fun challengeVerified(token: String) {
        val job = pending ?: return
        if (token.isBlank() || token.length > 2048 || mutable.value.busy) return
        pending = null
        mutable.update { it.copy(busy = true, challengeAction = null, error = null) }
        viewModelScope.launch { perform(job.first, job.second.put("turnstileToken", token)) }
    }

    /**
     * Cancels any earlier countdown so only one ticks. With 60 seconds it publishes 60, 59 … 1
     * about a second apart, then 0. Zero or negative durations still count down one second, and
     * anything longer than an hour is capped at 3600.
     */
    private fun cooldown(seconds: Int = 60, resend: Boolean = false) {
        countdown?.cancel()
        countdown = viewModelScope.launch {
            for (remaining in seconds.coerceIn(1, 3600) downTo 1) {
                mutable.update { it.copy(waitSeconds = remaining, resendOnlyWait = resend) }
                delay(1_000)
            }
            mutable.update { it.copy(waitSeconds = 0, resendOnlyWait = false) }
        }
    }

    /**
     * Unlike cooldown, this clears the wait at once and leaves no countdown running.
     */
    private fun stopCooldown() { countdown?.cancel(); mutable.update { it.copy(waitSeconds = 0, resendOnlyWait = false) } }

    /**
     * Posts to the auth endpoint named by step and picks the next state from the reply. A
     * sessionToken always wins and completes sign-in. Otherwise the step name decides, and unknown
     * steps fall to the last branch, which reads nextStep.
     */
    private suspend fun perform(step: String, body: JSONObject) {
        try {
        val before = mutable.value
        val result = api.request("../v2/mobile/auth/$step", body)
        val token = result.optString("sessionToken")
        if (token.isNotBlank()) {
            stopCooldown(); sessions.establish(result); details = JSONObject(); mobileChallenge = ""
            // needsKyc comes from the mode before the request, so only a completed registration
            // asks for it.
            mutable.update { it.copy(step = "complete", message = "Signed in", needsKyc = before.mode == "Register") }
        } else if (step == "recovery-check") {
            // The verified code is kept in details because the reset step sends it again with the
            // new password.
            stopCooldown(); details.put("resetPasswordCode", body.getString("resetPasswordCode"))
            mutable.update { it.copy(step = "reset-password", message = "Code verified. Choose a new password.") }
        } else if (step == "reset") {
            // A successful reset starts a fresh state in Login mode with only siteKey and the
            // success message.
            stopCooldown(); details = JSONObject(); mutable.value = NativeAuthState(siteKey = before.siteKey, message = "Password reset. Sign in with your new password.")
        } else if (step == "location") {
            mutable.update { it.copy(step = "security", error = null) }
        } else if (step == "mobile-code") {
            val data = result.getJSONObject("data"); mobileChallenge = data.getString("challengeId")
            mutable.update { it.copy(step = "mobile-code", message = result.optString("message")) }
            cooldown(resend = true)
        } else if (step == "mobile-proof") {
            val data = result.getJSONObject("data")
            // Proving the SMS code immediately finishes registration through a nested perform,
            // using the server-returned phone number and mobileProof and stripping password and
            // turnstileToken from the stored fields.
            perform("registration", JSONObject(details.toString()).removeSecret().put("phoneno", data.getString("phoneno")).put("completeRegistration", true).put("mobileProof", data.getString("mobileProof")).put("otp", "verified"))
        } else {
            // Only nextStep mobile is honoured literally; anything else is treated as an emailed
            // code. Example: a login reply without a token or nextStep moves to step code and
            // starts a 60-second countdown that still allows submitting.
            val nextStep = if (result.optString("nextStep") == "mobile") "mobile" else "code"
            // The password is dropped from details before the mobile step, so later mobile
            // requests never carry it.
            if (nextStep == "mobile") { stopCooldown(); details.remove("password") }
            mutable.update { it.copy(step = nextStep, message = result.optString("message")) }
            if (nextStep == "code") cooldown(resend = true)
        }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { mutable.update { it.copy(error = e.message ?: "Request failed. Retry.") }; if (e is ApiException && e.code == 429) cooldown(e.retryAfterSeconds ?: 60) }
        finally { mutable.update { it.copy(busy = false) } }
    }
    /**
     * Applies to the receiver itself, so callers pass a copy when the original must keep those
     * fields.
     */
    private fun JSONObject.removeSecret() = apply { remove("password"); remove("turnstileToken") }

    fun submit(email: String, password: String, name: String, phone: String, code: String, newPassword: String, country: String = "IN", referral: String = "", confirmPassword: String = password, confirmNewPassword: String = newPassword) {
        // && binds tighter than ||: a running countdown blocks submitting only when it is not
        // resend-only. Code entry therefore works during the resend wait, but not after a 429.
        if (mutable.value.busy || mutable.value.waitSeconds > 0 && !mutable.value.resendOnlyWait || pending != null || mutable.value.nativeMethod != null || mutable.value.socialStep != null) return
        val before = mutable.value
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
            config()
            when (before.step) {
                // A recovery code is checked by recovery-check, which moves on to the new password.
                "code" -> if (before.mode == "Recover") perform("recovery-check", JSONObject().put("email", details.getString("email")).put("resetPasswordCode", code))
                else perform("email-code", JSONObject().put("email", details.getString("email")).put("type", "email").put("verificationCode", code))
                "mobile-code" -> perform("mobile-proof", JSONObject().put("mobileanonymousId", mobileChallenge).put("otp", code))
                "mobile" -> perform("mobile-code", JSONObject().put("phoneno", details.opt("phoneno") ?: phone.filter(Char::isDigit)).put("countrycode", details.opt("countrycode") ?: Region.small.first { it.first == country }.second))
                "password" -> perform("registration", details.put("password", password).put("phoneno", "").put("otp", "verified"))
                // The first step sends the entered details, as security does after a location check.
                "credentials", "security" -> {
                    val path = when (before.mode) {
                        "Login" -> {
                            details = JSONObject().put("email", email.trim().lowercase()).put("password", password)
                            "password"
                        }
                        "Recover" -> {
                            details = JSONObject().put("email", email.trim().lowercase())
                            "recovery"
                        }
                        else -> {
                            var cleanPhone = phone.filter(Char::isDigit)
                            // An Indian number typed with its country prefix loses it. Example:
                            // "+91 98765 43210" filters to 919876543210, 12 digits starting with
                            // 91, which becomes 9876543210 and passes the 10-digit check.
                            if (country == "IN" && cleanPhone.length == 12 && cleanPhone.startsWith("91")) cleanPhone = cleanPhone.drop(2)
                            // Names must be 1 to 100 characters; each failed check throws with the
                            // text shown to the user.
                            check(name.isNotEmpty() && name.length < CODE) { "Enter your full name." }
                            check(Region.small.any { it.first == country }) { "Select a supported country." }
                            check((country == "IN" && cleanPhone.length == 10) || (country != "IN" && cleanPhone.length in 1..15)) { "Enter a valid phone number." }
                            check(password == confirmPassword) { "Passwords do not match." }
                            // A referral already linked from the register link wins over a typed one.
                            val linked = before.linkedReferral.ifBlank { referral.trim() }
                            details = JSONObject().put("completeRegistration", true).put("name", name).put("email", email.trim().lowercase())
                                .put("phoneno", cleanPhone).put("countrycode", Region.small.first { it.first == country }.second)
                                .put("password", password).put("otp", "verified").put("utmRef", linked).put("refCode", linked)
                            "registration"
                        }
                    }
                    val action = when (before.mode) { "Register" -> "register"; "Recover" -> "recovery"; else -> "login" }
                    // A copy is parked or sent, so changes to details after this point do not
                    // alter the request.
                    val body = JSONObject(details.toString())
                    if (turnstileEnabled) { pending = path to body; mutable.update { it.copy(busy = false, challengeAction = action) } }
                    else perform(path, body)
                }
                "reset-password" -> {
                    // The reset request takes email and the verified code from details saved by
                    // the recovery-check branch.
                    check(newPassword == confirmNewPassword) { "Passwords do not match." }
                    perform("reset", JSONObject().put("email", details.getString("email")).put("password", newPassword).put("resetPasswordCode", details.getString("resetPasswordCode")))
                }
            }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { mutable.update { it.copy(error = e.message) } }
            finally { mutable.update { it.copy(busy = false) } }
        }
    }

    fun requestPasskeyEmail() {
        // The passkey email prompt is offered only in Login mode while nothing is running.
        if (mutable.value.busy || mutable.value.nativeMethod != null || mutable.value.mode != "Login") return
        mutable.update { it.copy(passkeyEmailRequested = true, error = null) }
    }
    fun dismissPasskeyEmail() { mutable.update { it.copy(passkeyEmailRequested = false) } }

    /**
     * Runs social-start, hands its data to the caller's credential function, and posts that
     * function's result to social-finish. The generation is checked after each suspending call, so
     * a cancelled or replaced flow stops before sending or writing state. Passkeys are allowed
     * only in Login mode.
     */
    fun startNativeIdentity(
        method: String,
        email: String = "",
        country: String = "IN",
        referral: String = "",
        credential: suspend (String, JSONObject) -> String,
    ) {
        val current = mutable.value
        if (current.busy || current.nativeMethod != null || current.socialStep != null
            || current.challengeAction != null || current.mode !in setOf("Login", "Register")
            || method !in setOf("google", "facebook", "passkey") || method == "passkey" && current.mode != "Login") return
        val generation = ++identityGeneration
        mutable.update { it.copy(busy = true, message = null, error = null, nativeMethod = method, passkeyEmailRequested = method == "passkey") }
        identityJob = viewModelScope.launch {
            try {
                if (method == "passkey" && !AuthRules.validEmail(email)) throw IllegalArgumentException("Enter your account email.")
                val start = api.request("../v2/mobile/auth/social-start", JSONObject()
                    .put("provider", method).put("email", email.trim())
                    .put("mode", current.mode).put("countryCode", country).put("referralCode", current.linkedReferral.ifBlank { referral.trim() }))
                val data = start.getJSONObject("data")
                if (generation != identityGeneration) return@launch
                val credentialJson = credential(method, data)
                if (generation != identityGeneration) return@launch
                acceptNativeIdentity(api.request("../v2/mobile/auth/social-finish", JSONObject()
                    .put("provider", method).put("ceremonyId", data.optString("ceremonyId")).put("credential", credentialJson)))
                if (generation == identityGeneration) mutable.update { it.copy(busy = false, nativeMethod = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the current generation may write state. cancelNativeIdentity has already
                // reset busy and nativeMethod for the flow that replaced it. Identity problems and
                // refused requests show their own text; any other failure a generic retry message,
                // e.g. "Could not complete Passkey sign-in."
                val text = if (e is NativeIdentityFailure || e is ApiException || e is IllegalArgumentException) e.message
                    else "Could not complete ${method.replaceFirstChar { it.uppercase() }} sign-in. Please retry or use your password."
                if (generation == identityGeneration) mutable.update { it.copy(error = text, nativeMethod = null) }
            } finally {
                // A sign-in service the user dismissed ends the flow here too.
                if (generation == identityGeneration) mutable.update { it.copy(busy = false, nativeMethod = null) }
            }
        }
    }
    /**
     * The server either returns a session, which completes sign-in with needsKyc taken from
     * created, or asks for one more factor. Only email, mobile or totp are accepted as socialStep;
     * anything else throws.
     */
    private fun acceptNativeIdentity(result: JSONObject) {
        val token = result.optString("sessionToken")
        if (token.isNotBlank()) { stopCooldown(); sessions.establish(result); details = JSONObject(); mutable.update { it.copy(step = "complete", message = "Signed in", needsKyc = result.optBoolean("created"), socialStep = null, passkeyEmailRequested = false) }; return }
        val next = result.optJSONObject("data")?.optString("nextStep")
        check(next in setOf("email", "mobile", "totp")) { "Sign-in could not be completed." }
        mutable.update { it.copy(socialStep = next, error = null, message = null) }
    }
    /**
     * Sends a code for the current email or mobile identity step only; totp needs none. Phone
     * digits are cleaned as in registration before the country code is looked up.
     */
    fun sendIdentityCode(kind: String, value: String, country: String) {
        if (mutable.value.busy || mutable.value.waitSeconds > 0 || kind != mutable.value.socialStep || kind !in setOf("email", "mobile")) return
        val generation = identityGeneration
        mutable.update { it.copy(busy = true, error = null) }
        identityJob = viewModelScope.launch {
            try {
                // The captured generation is not bumped, so cancelNativeIdentity during this
                // request stops its result from changing state.
                val cleanPhone = value.filter(Char::isDigit).let { if (country == "IN" && it.length == 12 && it.startsWith("91")) it.drop(2) else it }
                api.request("../v2/mobile/auth/${if (kind == "email") "email-code" else "mobile-code"}", if (kind == "email") JSONObject().put("email", value.trim()).put("type", "email") else JSONObject().put("phoneno", cleanPhone).put("countrycode", Region.small.first { it.first == country }.second))
                if (generation == identityGeneration) { mutable.update { it.copy(message = "Verification code sent.") }; cooldown(resend = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == identityGeneration) mutable.update { it.copy(error = e.message) }
            } finally {
                if (generation == identityGeneration) mutable.update { it.copy(busy = false) }
            }
        }
    }
    fun verifyIdentityCode(code: String) {
        val current = mutable.value
        if (current.busy || current.socialStep == null) return
        val generation = identityGeneration
        mutable.update { it.copy(busy = true, error = null) }
        identityJob = viewModelScope.launch {
            try {
                // Only exactly six ASCII digits pass; require throws IllegalArgumentException with
                // the prompt text.
                require(Regex("^[0-9]{6}$").matches(code)) { "Enter the six-digit code." }
                val result = api.request("../v2/mobile/auth/social-finish", JSONObject().put("step", current.socialStep).put("code", code))
                // The cooldown stops only after the server accepted the code.
                if (generation == identityGeneration) { stopCooldown(); acceptNativeIdentity(result) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation == identityGeneration) mutable.update { it.copy(error = e.message) }
            } finally {
                if (generation == identityGeneration) mutable.update { it.copy(busy = false) }
            }
        }
    }
    /**
     * Bumping the generation first makes every in-flight identity coroutine's checks fail even if
     * it is past a suspension point, and it also clears any running countdown.
     */
    fun cancelNativeIdentity() {
        identityGeneration += 1
        identityJob?.cancel(); identityJob = null; stopCooldown()
        mutable.update { it.copy(busy = false, error = null, message = null, nativeMethod = null, socialStep = null) }
    }

    /**
     * CODE is an exclusive length bound: name and referral must be shorter than 101 characters.
     */
    private companion object { const val CODE = 101; const val PENDING_KEY = "auth-pending" }
}

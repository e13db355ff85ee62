// The exchange's accounts, sign-in and sessions: email + password with an emailed code, registration
// (email code, or a mobile proof), recovery and reset, Google/Facebook/passkey sign-in through
// social-start/social-finish, bearer tokens issued and checked, sign-out, the profile read, and each
// account's sign-ins (for the login history). Codes are "sent" by keeping them in [Accounts.codes] (by
// email or phone number), where tests and the start read them. The bot check, when
// [Accounts.botCheck] switches it on, accepts the tokens of [Accounts.solveBotCheck], the plain
// stand-in for the web check's service.
package com.brilelia.stubs.exchange

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class Accounts(server: ExchangeServer) {
    class Account(
        val id: String,
        val email: String,
        var password: String,
        var name: String,
        var phone: String = "",
        var country: String = "IN",
        var username: String = name,
        var address: String = "",
        var zipcode: String = "",
        var kycStatus: Int = 0,
        var tfa: Boolean = false,
        var referral: String = "",
    ) {
        /** Completed sign-ins, oldest first. */
        val signIns = CopyOnWriteArrayList<SignIn>()
    }

    class SignIn(val id: String, val time: Long, val type: String)

    class Session(val token: String, val userId: String, val issuedAt: Long, val expiresAt: Long)

    private class Challenge(val code: String, val complete: () -> JSONObject)

    private class Ceremony(val provider: String, val nonce: String, val mode: String, val referral: String)

    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val challenges = ConcurrentHashMap<String, Challenge>()

    /** The last code sent to each email address. */
    val codes = ConcurrentHashMap<String, String>()

    /** Switches the bot check on for password, registration and recovery requests. */
    @Volatile var botCheck = false
    private val botTokens = ConcurrentHashMap.newKeySet<String>()
    private val resets = ConcurrentHashMap<String, String>()
    private val mobileChallenges = ConcurrentHashMap<String, Pair<String, String>>()
    private val mobileProofs = ConcurrentHashMap<String, String>()
    private val ceremonies = ConcurrentHashMap<String, Ceremony>()
    private val identities = ConcurrentHashMap<String, String>()

    init {
        server.get("v2/mobile/capabilities") {
            ok(JSONObject().put("requiresBrowserAuth", false).put("turnstile", JSONObject().put("enabled", botCheck).put("siteKey", if (botCheck) SITE_KEY else "")))
        }
        server.post("v2/mobile/auth/password") { call ->
            passBotCheck(call)
            val email = call.body.getString("email").trim().lowercase()
            val account = find(email)?.takeIf { it.password == call.body.getString("password") }
                ?: throw Refusal("Incorrect email or password.")
            challenge(email) { session(account) }
            ok(JSONObject().put("nextStep", "code").put("message", "Enter the code sent to $email."))
        }
        server.post("v2/mobile/auth/email-code") { call ->
            val email = call.body.getString("email").trim().lowercase()
            val code = call.body.optString("verificationCode")
            val challenge = challenges[email] ?: throw Refusal("Request a new code.")
            if (code.isBlank()) {
                challenge(email, challenge.complete)
                ok(JSONObject().put("message", "Verification code sent."))
            } else {
                if (code != challenge.code) throw Refusal("Invalid verification code.")
                challenges.remove(email)
                val session = challenge.complete()
                find(email)?.signIns?.add(SignIn(UUID.randomUUID().toString(), System.currentTimeMillis(), "login"))
                ok(session)
            }
        }
        server.post("v2/mobile/auth/registration") { call ->
            val body = call.body
            val email = body.getString("email").trim().lowercase()
            if (find(email) != null) throw Refusal("Email already registered.")
            val proof = body.optString("mobileProof")
            if (proof.isNotBlank()) {
                // The last step: the phone was proven by mobile-proof, so the account opens at once.
                if (mobileProofs.remove(proof) != body.getString("phoneno")) throw Refusal("Verify your mobile number again.")
                return@post ok(created(register(body)))
            }
            passBotCheck(call)
            if (body.optString("name").isBlank() || body.optString("password").length < 8) throw Refusal("Enter your name and a password of at least 8 characters.")
            challenge(email) { created(register(body)) }
            ok(JSONObject().put("nextStep", "code").put("message", "Enter the code sent to $email."))
        }
        server.post("v2/mobile/auth/mobile-code") { call ->
            val phone = call.body.getString("phoneno").filter(Char::isDigit)
            if (phone.isBlank()) throw Refusal("Enter a valid phone number.")
            val id = UUID.randomUUID().toString()
            mobileChallenges[id] = phone to newCode(phone)
            ok(JSONObject().put("data", JSONObject().put("challengeId", id)).put("message", "Enter the code sent to your phone."))
        }
        server.post("v2/mobile/auth/mobile-proof") { call ->
            val id = call.body.getString("mobileanonymousId")
            val (phone, code) = mobileChallenges[id] ?: throw Refusal("Request a new code.")
            if (call.body.getString("otp") != code) throw Refusal("Invalid verification code.")
            mobileChallenges.remove(id)
            val proof = UUID.randomUUID().toString()
            mobileProofs[proof] = phone
            ok(JSONObject().put("data", JSONObject().put("phoneno", phone).put("mobileProof", proof)))
        }
        server.post("v2/mobile/auth/recovery") { call ->
            passBotCheck(call)
            val email = call.body.getString("email").trim().lowercase()
            // The answer is the same whether or not the email has an account.
            if (find(email) != null) resets[email] = newCode(email)
            ok(JSONObject().put("nextStep", "code").put("message", "If $email has an account, a reset code was sent to it."))
        }
        server.post("v2/mobile/auth/recovery-check") { call ->
            val email = call.body.getString("email").trim().lowercase()
            if (resets[email] == null || resets[email] != call.body.getString("resetPasswordCode")) throw Refusal("Invalid or expired reset code.")
            ok(JSONObject().put("message", "Code verified."))
        }
        server.post("v2/mobile/auth/reset") { call ->
            val email = call.body.getString("email").trim().lowercase()
            val account = find(email)
            if (account == null || resets[email] != call.body.getString("resetPasswordCode")) throw Refusal("Invalid or expired reset code.")
            if (call.body.getString("password").length < 8) throw Refusal("Choose a password of at least 8 characters.")
            resets.remove(email)
            account.password = call.body.getString("password")
            // A new password ends every session of the account.
            sessions.values.removeIf { it.userId == account.id }
            ok(JSONObject().put("message", "Password reset."))
        }
        server.post("v2/mobile/auth/social-start") { call ->
            val provider = call.body.getString("provider")
            if (provider !in setOf("google", "facebook", "passkey")) throw Refusal("Choose Google, Facebook or Passkey.")
            val id = UUID.randomUUID().toString()
            val nonce = UUID.randomUUID().toString()
            ceremonies[id] = Ceremony(provider, nonce, call.body.optString("mode", "Login"), call.body.optString("referralCode"))
            ok(
                JSONObject().put(
                    "data",
                    JSONObject().put("ceremonyId", id).put("nonce", nonce).put("googleClientId", GOOGLE_CLIENT_ID)
                        .put("facebookAppId", FACEBOOK_APP_ID).put("facebookClientToken", FACEBOOK_CLIENT_TOKEN)
                        .put("options", JSONObject().put("challenge", nonce).put("rpId", "exchange.example").put("userVerification", "preferred")),
                ),
            )
        }
        server.post("v2/mobile/auth/social-finish") { call ->
            val ceremony = ceremonies.remove(call.body.getString("ceremonyId")) ?: throw Refusal("Sign-in expired. Start again.")
            // The credential names the email the sign-in service vouched for, for this ceremony's nonce
            // (a Facebook access token is bound to none).
            val nonce = if (ceremony.provider == "facebook") "" else ceremony.nonce
            val email = identities.remove("${ceremony.provider}:$nonce:${call.body.getString("credential")}")
                ?: throw Refusal("Sign-in could not be verified.")
            val existing = find(email)
            when {
                existing != null -> ok(session(existing).put("created", false))
                ceremony.mode == "Register" -> ok(
                    created(register(JSONObject().put("email", email).put("name", email.substringBefore('@')).put("refCode", ceremony.referral)
                        .put("password", UUID.randomUUID().toString()))),
                )
                else -> throw Refusal("No account uses this sign-in. Register first.")
            }
        }
        server.post("v2/mobile/auth/signout") { call ->
            user(call)
            sessions.remove(call.bearer)
            ok(JSONObject().put("message", "Signed out."))
        }
        server.get("v1/user/getMyProfile") { call ->
            val account = user(call)
            ok(
                JSONObject().put(
                    "data",
                    JSONObject().put("id", account.id).put("displayName", account.name).put("username", account.username)
                        .put("email", account.email).put("phoneno", account.phone).put("country", account.country)
                        .put("kycstatus", account.kycStatus).put("tfaStatus", if (account.tfa) 1 else 0)
                        .put("address", account.address).put("zipcode", account.zipcode),
                ),
            )
        }
    }

    /** Opens an account that can sign in (for tests, the start and the registration flow). */
    fun open(email: String, password: String, name: String, phone: String = "", country: String = "IN"): Account {
        val account = Account(UUID.randomUUID().toString(), email.trim().lowercase(), password, name, phone, country)
        check(accounts.values.none { it.email == account.email }) { "Email already registered." }
        accounts[account.id] = account
        return account
    }

    /**
     * What a sign-in service (Google, Facebook, a passkey) hands the app for [email] in the ceremony
     * whose nonce or challenge is [nonce] (a passkey's signed assertion, or a fresh token): social-finish
     * accepts it once. A Facebook access token carries no nonce: its [nonce] is "".
     */
    fun identityCredential(provider: String, nonce: String, email: String, credential: String = UUID.randomUUID().toString()): String {
        identities["$provider:$nonce:$credential"] = email.trim().lowercase()
        return credential
    }

    /** A token of the bot check's stand-in; the next guarded request accepts it once. */
    fun solveBotCheck(): String = UUID.randomUUID().toString().also(botTokens::add)

    private fun passBotCheck(call: Call) {
        if (botCheck && !botTokens.remove(call.body.optString("turnstileToken"))) throw Refusal("Security verification failed. Retry.")
    }

    private fun register(body: JSONObject): Account {
        val account = open(body.getString("email"), body.getString("password"), body.getString("name"), body.optString("phoneno"))
        account.referral = body.optString("refCode")
        return account
    }

    private fun created(account: Account) = session(account).put("created", true)

    private fun newCode(key: String) = "%06d".format(random.nextInt(1_000_000)).also { codes[key] = it }

    fun find(email: String): Account? = accounts.values.firstOrNull { it.email == email.trim().lowercase() }

    /**
     * Sends a fresh six-digit code to [email]; the matching email-code request answers with
     * [complete].
     */
    fun challenge(email: String, complete: () -> JSONObject): String {
        val code = newCode(email)
        challenges[email] = Challenge(code, complete)
        return code
    }

    /** Issues a session; the answer carries it at the top level, as the app stores it. */
    fun session(account: Account): JSONObject {
        val now = System.currentTimeMillis()
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = Session(token, account.id, now, now + SESSION_MS)
        return JSONObject().put("sessionToken", token).put("userId", account.id)
            .put("issuedAt", now).put("expiresAt", now + SESSION_MS).put("message", "Signed in.")
    }

    /** Ends [token], or every session of [account] when it is null. */
    fun revoke(account: Account, token: String? = null) {
        sessions.values.removeIf { it.userId == account.id && (token == null || it.token == token) }
    }

    /** Closes [account]: its sessions end and it can no longer sign in. */
    fun close(account: Account) {
        accounts.remove(account.id)
        revoke(account)
    }

    /** The account behind the request's bearer token; refuses with 401 otherwise. */
    fun user(call: Call): Account = holder(call.bearer) ?: throw Refusal("Login to Trade", 401)

    /** The account behind a live session token (a bearer or the socket's session cookie), or null. */
    fun holder(token: String?): Account? =
        token?.let { sessions[it] }?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { accounts[it.userId] }

    private companion object {
        const val SESSION_MS = 15L * 24 * 60 * 60 * 1000
        const val SITE_KEY = "stub-bot-check"
        const val GOOGLE_CLIENT_ID = "100000000000-exchangestub.apps.googleusercontent.com"
        const val FACEBOOK_APP_ID = "100000000000"
        const val FACEBOOK_CLIENT_TOKEN = "exchange-stub-client-token"
    }
}

// The exchange's accounts, sign-in and sessions: email + password with an emailed code, bearer
// tokens issued and checked, sign-out, the profile read, and each account's sign-ins (for the login
// history). Codes are "sent" by keeping them in [Accounts.codes], where tests and the start read them.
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
    ) {
        /** Completed sign-ins, oldest first. */
        val signIns = CopyOnWriteArrayList<SignIn>()
    }

    class SignIn(val id: String, val time: Long, val type: String)

    class Session(val token: String, val userId: String, val issuedAt: Long, val expiresAt: Long)

    private class Challenge(val code: String, val complete: () -> JSONObject)

    private val random = SecureRandom()
    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val challenges = ConcurrentHashMap<String, Challenge>()

    /** The last code sent to each email address. */
    val codes = ConcurrentHashMap<String, String>()

    init {
        server.get("v2/mobile/capabilities") {
            ok(JSONObject().put("requiresBrowserAuth", false).put("turnstile", JSONObject().put("enabled", false).put("siteKey", "")))
        }
        server.post("v2/mobile/auth/password") { call ->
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

    fun find(email: String): Account? = accounts.values.firstOrNull { it.email == email.trim().lowercase() }

    /**
     * Sends a fresh six-digit code to [email]; the matching email-code request answers with
     * [complete].
     */
    fun challenge(email: String, complete: () -> JSONObject): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        challenges[email] = Challenge(code, complete)
        codes[email] = code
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
    }
}

// The exchange's account settings: profile edits, password change (every session of the account
// ends), authenticator (TOTP, RFC 6238: SHA-1, 30-second steps, six digits) enrolment, enabling and
// disabling (each rotates the session token), and the sign-in history that Accounts records.
package com.brilelia.stubs.exchange

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class Profile(server: ExchangeServer) {
    private class Enrollment(val userId: String, val secret: String, val expiresAt: Long)

    private val random = SecureRandom()
    private val enrollments = ConcurrentHashMap<String, Enrollment>()

    /** The enabled authenticator secret (base32) of each account id. */
    val secrets = ConcurrentHashMap<String, String>()

    init {
        val accounts = server.accounts
        server.post("v2/mobile/account/profile") { call ->
            val account = accounts.user(call)
            val username = call.body.getString("username").trim()
            if (username.length !in 2..50) throw Refusal("Username must be 2 to 50 characters.")
            account.username = username
            account.address = call.body.optString("address").trim().take(200)
            account.zipcode = call.body.optString("zipcode").trim().take(12)
            ok(JSONObject().put("message", "Profile saved."))
        }
        server.post("v2/mobile/account/password") { call ->
            val account = accounts.user(call)
            val new = call.body.getString("newPassword")
            if (call.body.getString("oldPassword") != account.password) throw Refusal("Current password is incorrect.")
            if (new != call.body.getString("confirmNewPassword")) throw Refusal("New passwords do not match.")
            if (new == account.password) throw Refusal("Choose a password you have not used here.")
            if (!strong(new)) throw Refusal("Use 12 to 128 characters with upper and lower case letters, a digit and a symbol.")
            account.password = new
            accounts.revoke(account)
            ok(JSONObject().put("message", "Password changed. Sign in again."))
        }
        server.post("v2/mobile/account/tfa/start") { call ->
            val account = accounts.user(call)
            if (account.tfa) throw Refusal("Authenticator is already enabled.")
            val secret = base32(ByteArray(20).also(random::nextBytes))
            val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            enrollments[token] = Enrollment(account.id, secret, System.currentTimeMillis() + 10 * 60_000)
            ok(JSONObject().put("data", JSONObject().put("secret", secret).put("enrollmentToken", token)))
        }
        server.post("v2/mobile/account/tfa") { call ->
            val account = accounts.user(call)
            val code = call.body.getString("code")
            when (call.body.getString("action")) {
                "enable" -> {
                    val enrollment = enrollments[call.body.optString("enrollmentToken")]
                        ?.takeIf { it.userId == account.id && it.expiresAt > System.currentTimeMillis() }
                        ?: throw Refusal("Start authenticator setup again.")
                    if (!verify(enrollment.secret, code)) throw Refusal("Invalid authenticator code.")
                    enrollments.values.removeIf { it.userId == account.id }
                    secrets[account.id] = enrollment.secret
                    account.tfa = true
                }
                "disable" -> {
                    val secret = secrets[account.id]?.takeIf { account.tfa } ?: throw Refusal("Authenticator is not enabled.")
                    if (!verify(secret, code)) throw Refusal("Invalid authenticator code.")
                    secrets.remove(account.id)
                    account.tfa = false
                }
                else -> throw Refusal("Unknown action.")
            }
            // The security change ends the session that made it and hands its replacement back.
            accounts.revoke(account, call.bearer)
            ok(accounts.session(account).put("message", if (account.tfa) "Authenticator enabled." else "Authenticator disabled."))
        }
        server.get("v2/user/loginHistory") { call ->
            val history = JSONArray()
            accounts.user(call).signIns.sortedByDescending { it.time }.forEach {
                history.put(JSONObject().put("id", it.id).put("dateTime", Instant.ofEpochMilli(it.time).toString()).put("type", it.type))
            }
            ok(JSONObject().put("history", history))
        }
    }

    private fun strong(value: String) = value.length in 12..128 && value.all { it.code in 33..126 } &&
        value.any(Char::isLowerCase) && value.any(Char::isUpperCase) && value.any(Char::isDigit) && value.any { !it.isLetterOrDigit() }

    /** Accepts the code of the current step or of the step either side, for clock drift. */
    fun verify(secret: String, code: String): Boolean {
        val now = System.currentTimeMillis()
        return (-1..1).any { totp(secret, now + it * 30_000L) == code }
    }

    companion object {
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        /** The six-digit code of base32 [secret] at [time] (epoch ms), as an authenticator app computes it. */
        fun totp(secret: String, time: Long = System.currentTimeMillis()): String {
            val bits = secret.uppercase().filter { it in ALPHABET }.map { ALPHABET.indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
            val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 30_000).array())
            val offset = hash.last().toInt() and 0x0f
            val value = ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            return "%06d".format(value % 1_000_000)
        }

        fun base32(bytes: ByteArray): String =
            bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }.chunked(5)
                .joinToString("") { ALPHABET[it.padEnd(5, '0').toInt(2)].toString() }
    }
}

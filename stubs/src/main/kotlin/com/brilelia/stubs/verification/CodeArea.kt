package com.brilelia.stubs.verification

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * Phone and email verification (one instance each): `POST /v1/{kind}/verify/` sends a one-time
 * code to the address given (here: keeps it, per session), `POST /v1/{kind}/verify/check/` checks
 * the code typed and moves the session on, refusing a wrong one with [wrongCode]. Sandbox sessions
 * accept any code of the right length.
 */
class CodeArea(
    private val sessions: Sessions,
    private val kind: String,
    private val field: String,
    private val steps: Set<String>,
    private val format: Regex,
    private val wrongCode: String,
) : Area {
    /** Codes sent, by session id: the address they went to, and the code. */
    val codes = ConcurrentHashMap<String, Pair<String, String>>()

    private val random = SecureRandom()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/$kind/verify/")?.let { return send(call) }
        call.match("POST", "/v1/$kind/verify/check/")?.let { return check(call) }
        return null
    }

    private fun send(call: Call): MockResponse {
        val session = sessions.authorize(call)
        // Already verified: the client is sent on to the session's current step.
        if (session.currentStep !in steps) return jsonResponse(200, mapOf("next_step" to session.currentStep, "valid" to true))
        val body = call.json()
        val address = body.optString(field).trim()
        if (!format.matches(address)) throw HttpError(400, "Enter a valid $kind.")
        val code = (1..CODE_SIZE).joinToString("") { random.nextInt(10).toString() }
        codes[session.id] = address to code
        val answer = mapOf("code_size" to CODE_SIZE, field to address, "status" to "Code Sent")
        return jsonResponse(200, if (body.has("preferred_channel")) answer + ("preferred_channel" to body.optString("preferred_channel")) else answer)
    }

    private fun check(call: Call): MockResponse {
        val session = sessions.authorizeAt(call, *steps.toTypedArray())
        val body = call.json()
        val (address, code) = codes[session.id] ?: throw HttpError(400, "No code was sent.")
        if (body.optString(field).trim() != address) throw HttpError(400, "No code was sent to this $kind.")
        val typed = body.optString("code")
        val sandbox = session.workflow.config["environment"] == "sandbox"
        if (typed != code && !(sandbox && typed.length == CODE_SIZE)) throw HttpError(400, wrongCode)
        codes.remove(session.id)
        return jsonResponse(200, sessions.advance(session))
    }

    companion object {
        const val CODE_SIZE = 6

        fun phone(sessions: Sessions) =
            CodeArea(sessions, "phone", "phone_number", setOf("PHONE", "PHONE_VERIFICATION"), Regex("""\+[1-9]\d{6,14}"""), "Invalid verification code.")

        fun email(sessions: Sessions) =
            CodeArea(sessions, "email", "email", setOf("EMAIL", "EMAIL_VERIFICATION"), Regex("""[^@\s]+@[^@\s]+\.[^@\s]+"""), "Wrong verification code.")
    }
}

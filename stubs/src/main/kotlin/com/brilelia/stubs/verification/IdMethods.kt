package com.brilelia.stubs.verification

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * ID methods of the document step (OCR): a lookup of the user's details in an official register,
 * and a sign-in with a digital ID wallet.
 *
 * - POST `/v1/kyc/id-verification/lookup/` (`country`, `fields`, optional `selfie`): a match when the
 *   fields equal a record of [register] for that country (as the register's keys name them); the
 *   session then moves on. Otherwise no match, to retry until [MAX_LOOKUPS] attempts, then declined.
 *   GET `.../lookup/status/` repeats the session's last answer.
 * - POST `.../wallet/start/` (`wallet_id`, `country`, `device`, `return_url`) opens a sign-in whose
 *   `authorize_url` is on this server's web host; GET of that URL signs the user in and sends the
 *   browser on to `return_url`. GET `.../wallet/status/?wallet_verification_id=` answers pending until
 *   then, and moves the session on after.
 */
class IdMethodsArea(private val sessions: Sessions, private val webBase: () -> String) : Area {
    /** Known people per country (ISO alpha-3), each as lookup field values by field name. */
    val register = ConcurrentHashMap<String, MutableList<Map<String, String>>>()

    private val lookups = ConcurrentHashMap<String, Int>()
    private val lastLookup = ConcurrentHashMap<String, Map<String, Any?>>()
    private val wallets = ConcurrentHashMap<String, Wallet>()

    private class Wallet(val id: String, val sessionId: String, val walletId: String, val returnUrl: String?) {
        @Volatile var signedIn = false
        @Volatile var answer: Map<String, Any?>? = null
    }

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/kyc/id-verification/lookup/")?.let { return lookup(call) }
        call.match("GET", "/v1/kyc/id-verification/lookup/status/")?.let {
            val session = sessions.authorize(call)
            return jsonResponse(200, lastLookup[session.id] ?: throw HttpError(404, "No lookup for this session."))
        }
        call.match("POST", "/v1/kyc/id-verification/wallet/start/")?.let { return startWallet(call) }
        call.match("GET", "/v1/kyc/id-verification/wallet/status/")?.let { return walletStatus(call) }
        call.match("GET", "/wallet/([^/]+)/authorize")?.let { (id) ->
            val wallet = wallets[id] ?: throw HttpError(404, "Unknown wallet sign-in.")
            wallet.signedIn = true
            return wallet.returnUrl?.let { MockResponse().setResponseCode(302).setHeader("Location", it) }
                ?: jsonResponse(200, mapOf("signed_in" to true))
        }
        return null
    }

    private fun lookup(call: Call): MockResponse {
        val session = sessions.authorize(call)
        if (session.currentStep != "OCR") throw HttpError(400, "No ID lookup is expected at this step.")
        val body = call.json()
        val country = body.optString("country").ifEmpty { throw HttpError(400, "country is required.") }
        val fieldsJson = body.optJSONObject("fields") ?: throw HttpError(400, "fields is required.")
        val fields = fieldsJson.keys().asSequence().associateWith { fieldsJson.getString(it) }
        val used = lookups.merge(session.id, 1, Int::plus)!!
        val matched = register[country].orEmpty().any { record -> record.isNotEmpty() && record.all { (k, v) -> fields[k] == v } }
        val answer = if (matched) {
            sessions.advance(session) + mapOf("outcome" to "match", "next_action" to "complete")
        } else {
            val nextAction = if (used >= MAX_LOOKUPS) "decline" else "retry"
            if (nextAction == "decline") session.outcome = "Declined"
            mapOf("outcome" to "no_match", "next_action" to nextAction)
        } + mapOf("attempts_used" to used, "max_attempts" to MAX_LOOKUPS)
        lastLookup[session.id] = answer
        return jsonResponse(200, answer)
    }

    private fun startWallet(call: Call): MockResponse {
        val session = sessions.authorize(call)
        if (session.currentStep != "OCR") throw HttpError(400, "No wallet sign-in is expected at this step.")
        val body = call.json()
        val walletId = body.optString("wallet_id").ifEmpty { throw HttpError(400, "wallet_id is required.") }
        val wallet = Wallet(UUID.randomUUID().toString(), session.id, walletId, body.optString("return_url").ifEmpty { null })
        wallets[wallet.id] = wallet
        return jsonResponse(200, mapOf(
            "wallet_verification_id" to wallet.id,
            "provider" to mapOf("id" to walletId, "name" to walletId),
            "authorize_url" to "${webBase()}/wallet/${wallet.id}/authorize",
            "device" to body.optString("device"),
        ))
    }

    private fun walletStatus(call: Call): MockResponse {
        val session = sessions.authorize(call)
        val id = call.query("wallet_verification_id") ?: throw HttpError(400, "wallet_verification_id is required.")
        val wallet = wallets[id]?.takeIf { it.sessionId == session.id } ?: throw HttpError(404, "Unknown wallet sign-in.")
        if (!wallet.signedIn) {
            return jsonResponse(200, mapOf(
                "wallet_verification_id" to wallet.id,
                "provider" to mapOf("id" to wallet.walletId, "name" to wallet.walletId),
                "outcome" to "pending",
                "next_action" to "wait",
                "current_step" to session.currentStep,
            ))
        }
        val answer = synchronized(wallet) { wallet.answer ?: sessions.advance(session).also { wallet.answer = it } }
        return jsonResponse(200, answer)
    }

    companion object {
        const val MAX_LOOKUPS = 3
    }
}

// The exchange's identity verification: it opens a verification session for the signed-in account
// on the verification backend replacement ([verification], set by the tests and the start) and
// reports that session's outcome as the account's kycstatus. A current residential address must be on
// file before a session is handed out.
package com.brilelia.stubs.exchange

import com.brilelia.stubs.verification.Session
import com.brilelia.stubs.verification.VerificationBackend
import org.json.JSONObject

class Kyc(private val server: ExchangeServer) {
    /** Where verification sessions are opened; without it the provider reports itself unavailable. */
    var verification: VerificationBackend? = null

    init {
        server.post("v2/mobile/kyc/session") { call -> ok(answer(server.accounts.user(call), open = true)) }
        server.get("v2/kyc/didit/status") { call -> ok(answer(server.accounts.user(call), open = false)) }
        server.post("v2/kyc/didit/current-address") { call ->
            val account = server.accounts.user(call)
            val address = call.body.optString("address").trim()
            if (address.length !in 15..500) throw Refusal("Enter your full current residential address (15–500 characters).")
            account.address = address
            ok(JSONObject().put("message", "Address saved."))
        }
    }

    private fun answer(account: Accounts.Account, open: Boolean): JSONObject {
        val backend = verification
        val addressSubmitted = account.address.isNotBlank()
        val latest = backend?.sessions?.attempts(WORKFLOW, account.id)?.lastOrNull()
        // A session is opened (or the unfinished one handed out again) once the address is on file.
        val session = if (backend != null && open && addressSubmitted) {
            latest?.takeIf { backend.sessions.status(it) in ACTIVE } ?: create(backend, account)
        } else latest
        val status = session?.let { backend!!.sessions.status(it) }
        account.kycStatus = when (status) {
            "Approved" -> 1
            "Declined", "Expired", "Abandoned" -> 2
            "In Review" -> 0
            else -> 3
        }
        return JSONObject()
            .put("kycstatus", account.kycStatus)
            .put("sessionToken", session?.takeIf { open && status in ACTIVE }?.token ?: JSONObject.NULL)
            .put("policy", JSONObject().put("available", backend != null))
            .put(
                "didit",
                JSONObject().put("requiresAddress", true).put("addressSubmitted", addressSubmitted)
                    .put("requiresStepUp", false).put("recoveryAllowed", status in setOf("Declined", "Expired"))
                    .put("reviewRequired", status == "In Review").put("retryAfter", 0)
                    .put("reason", if (status == "Declined") "The verification was declined." else JSONObject.NULL),
            )
    }

    private fun create(backend: VerificationBackend, account: Accounts.Account): Session {
        if (backend.sessions.workflow(WORKFLOW) == null) backend.sessions.defineWorkflow(WORKFLOW, listOf("OCR", "LIVENESS", "FACE_MATCH", "AML"), STEPS)
        return backend.sessions.create(WORKFLOW, account.id)
    }

    private companion object {
        /** The exchange's workflow: a photo ID and a face check, then the backend's AML screening. */
        const val WORKFLOW = "exchange-kyc"

        /**
         * Its step configuration: Indian residents' Aadhaar (national ID), passport or driving
         * licence, scanned with the camera or uploaded, and a passive liveness selfie.
         */
        val STEPS = mapOf(
            "documents_allowed" to mapOf("IND" to mapOf("ID" to mapOf("enabled" to 1), "P" to mapOf("enabled" to 1), "DL" to mapOf("enabled" to 1))),
            "image_capture_methods_allowed" to listOf("CAMERA_SCAN", "UPLOAD"),
            "face_liveness_method" to "PASSIVE",
        )
        val ACTIVE = setOf("Not Started", "In Progress")
    }
}

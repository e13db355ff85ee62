package com.brilelia.stubs.verification

import okhttp3.mockwebserver.MockResponse

/**
 * Sandbox sessions (workflows whose config sets `environment` to `sandbox`): the scenario catalog
 * (`GET /v1/sandbox/scenarios/`) and arming one on a session (`POST /v3/session/{id}/sandbox/arm/`).
 * An armed scenario decides the session's outcome: one tied to a feature ends the session with
 * its status as soon as the step of that feature is accepted, so that step leads to FINISHED.
 */
internal class SandboxArea(private val sessions: Sessions) : Area {

    class Scenario(val slug: String, val title: String, val status: String, val feature: String?, val steps: Set<String>)

    override fun handle(call: Call): MockResponse? {
        call.match("GET", "/v1/sandbox/scenarios/")?.let {
            sessions.authorize(call)
            return jsonResponse(200, mapOf("scenarios" to SCENARIOS.map {
                mapOf(
                    "slug" to it.slug,
                    "title" to it.title,
                    "default_status" to it.status,
                    "warnings" to listOfNotNull(it.feature?.let { feature -> mapOf("feature" to feature) }),
                )
            }))
        }
        call.match("POST", "/v3/session/([^/]+)/sandbox/arm/")?.let { (sessionId) ->
            val session = sessions.authorize(call)
            if (session.id != sessionId) throw HttpError(403, "Token does not belong to this session.")
            if (session.workflow.config["environment"] != "sandbox") throw HttpError(400, "Not a sandbox session.")
            val slug = call.json().optString("scenario")
            val scenario = SCENARIOS.firstOrNull { it.slug == slug } ?: throw HttpError(400, "Unknown scenario.")
            synchronized(sessions) {
                session.sandboxScenario = slug
                session.outcome = scenario.status
                session.endings.clear()
                scenario.steps.forEach { session.endings[it] = scenario.status }
            }
            return jsonResponse(200, mapOf("session_id" to session.id, "scenario" to slug, "status" to sessions.status(session)))
        }
        return null
    }

    companion object {
        val SCENARIOS = listOf(
            Scenario("approve", "Verified", "Approved", null, emptySet()),
            Scenario("document-expired", "Expired document", "Declined", "ID_VERIFICATION", setOf("OCR", "OCR_BACK")),
            Scenario("face-mismatch", "Face does not match", "Declined", "FACEMATCH", setOf("FACE", "LIVENESS", "FACE_MATCH")),
            Scenario("phone-disposable", "Disposable phone number", "Declined", "PHONE", setOf("PHONE", "PHONE_VERIFICATION")),
            Scenario("email-disposable", "Disposable email address", "Declined", "EMAIL", setOf("EMAIL", "EMAIL_VERIFICATION")),
            Scenario("poa-unreadable", "Unreadable proof of address", "In Review", "PROOF_OF_ADDRESS", setOf("PROOF_OF_ADDRESS")),
            Scenario("aml-match", "Watchlist match", "In Review", "AML", setOf("AML")),
        )
    }
}

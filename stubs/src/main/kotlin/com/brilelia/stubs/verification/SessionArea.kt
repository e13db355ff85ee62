package com.brilelia.stubs.verification

import okhttp3.mockwebserver.MockResponse

/**
 * Session creation from a workflow (unilink), the current step, and telemetry events.
 */
internal class SessionArea(private val sessions: Sessions) : Area {

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/session/unilink/([^/]+)/")?.let { (workflowId) -> return create(call, workflowId) }
        call.match("GET", "/v1/session/current-step/")?.let {
            return jsonResponse(200, sessions.stepBody(sessions.authorize(call)))
        }
        call.match("POST", "/v1/session/([^/]+)/events/create/")?.let { (sessionId) -> return event(call, sessionId) }
        return null
    }

    /**
     * A vendor's unfinished session is resumed; a finished or expired one is followed by a new
     * attempt while attempts remain, else it is returned with can_retry false.
     */
    private fun create(call: Call, workflowId: String): MockResponse {
        val body = call.json()
        val vendorData = if (body.isNull("vendor_data")) null else body.optString("vendor_data")
        val previous = sessions.attempts(workflowId, vendorData)
        val last = previous.lastOrNull()
        val lastStatus = last?.let { sessions.status(it) }
        val resume = last != null && lastStatus !in Sessions.FINAL && lastStatus != "Expired"
        val blocked = !resume && previous.size >= Sessions.MAX_ATTEMPTS
        val session = if (resume || blocked) last!! else sessions.create(workflowId, vendorData)
        val used = if (resume || blocked) previous.size - 1 else previous.size
        return jsonResponse(201, mapOf(
            "session_id" to session.id,
            "session_token" to session.token,
            "workflow_id" to workflowId,
            "status" to sessions.status(session),
            "is_existing_session" to resume,
            "can_retry" to (used + 1 < Sessions.MAX_ATTEMPTS),
            "retry_attempts_used" to used,
            "max_retry_attempts" to Sessions.MAX_ATTEMPTS,
            "session_step" to sessions.stepBody(session),
        ))
    }

    private fun event(call: Call, sessionId: String): MockResponse {
        val session = sessions.authorize(call)
        if (session.id != sessionId) throw HttpError(403, "Token does not belong to this session.")
        val form = call.form()
        val type = form.fields["event_type"] ?: throw HttpError(400, "event_type is required.")
        session.events += form.fields
        return jsonResponse(201, mapOf("event_type" to type, "session_id" to session.id))
    }
}

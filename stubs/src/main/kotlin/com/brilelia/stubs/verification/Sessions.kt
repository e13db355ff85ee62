package com.brilelia.stubs.verification

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * A workflow: the steps a session walks in order (the SDK's step names, e.g. OCR, NFC, LIVENESS),
 * and the step configuration its sessions carry (snake_case fields such as documents_allowed).
 */
class Workflow(val id: String, val steps: List<String>, val config: Map<String, Any?> = emptyMap())

class Session(
    val id: String,
    val token: String,
    val workflow: Workflow,
    val vendorData: String?,
    val createdAt: Long,
) {
    /** Index of the workflow step in progress; the steps' count once finished. */
    var stepIndex = 0
        internal set

    /** The step the client is asked for: a workflow step, or a sub-step an area set (e.g. OCR_BACK). */
    var currentStep: String = workflow.steps.firstOrNull() ?: FINISHED

    /** Stored status; [Sessions.status] adds expiry. */
    var status = "Not Started"

    /** The status a finished session ends in; an area that refuses a submission for good sets Declined. */
    var outcome = "Approved"

    /** The sandbox scenario armed on the session (sandbox workflows only). */
    var sandboxScenario: String? = null

    /** Steps after whose acceptance the session ends at once, with the status it ends in (set by a sandbox scenario). */
    val endings = mutableMapOf<String, String>()

    /** Telemetry events received, each as its form fields. */
    val events = CopyOnWriteArrayList<Map<String, String>>()

    /** Step data areas keep for the session (e.g. the KYB company), sent with its step. */
    val stepData = java.util.concurrent.ConcurrentHashMap<String, Any>()

    internal val listeners = CopyOnWriteArrayList<(Session) -> Unit>()

    companion object {
        const val FINISHED = "FINISHED"
    }
}

/**
 * Sessions and workflows, in memory. Sessions expire [LIFETIME_DAYS] after creation unless
 * finished; a vendor may start a workflow again while attempts remain.
 */
class Sessions(private val clock: () -> Long) {

    private val workflows = mutableMapOf<String, Workflow>()
    private val sessions = mutableListOf<Session>()

    @Synchronized
    fun defineWorkflow(id: String, steps: List<String>, config: Map<String, Any?> = emptyMap()): Workflow =
        Workflow(id, steps, config).also { workflows[id] = it }

    @Synchronized
    fun workflow(id: String): Workflow? = workflows[id]

    /** Creates a session of a workflow, as the unilink endpoint and the host app's backend do. */
    @Synchronized
    fun create(workflowId: String, vendorData: String?): Session {
        val workflow = workflows[workflowId] ?: throw HttpError(404, "Workflow not found.")
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""), workflow, vendorData, clock())
        skipBackendSteps(session)
        sessions += session
        return session
    }

    /** Sessions of the same vendor in a workflow, oldest first. */
    @Synchronized
    fun attempts(workflowId: String, vendorData: String?): List<Session> =
        sessions.filter { it.workflow.id == workflowId && vendorData != null && it.vendorData == vendorData }

    @Synchronized
    fun byToken(token: String?): Session? = sessions.firstOrNull { it.token == token }

    /** The session of the request's Session-Token header; 403 without one. */
    fun authorize(call: Call): Session =
        byToken(call.header("Session-Token")) ?: throw HttpError(403, "Invalid or missing session token.")

    /** The request's session, which must be at one of [steps]; 400 otherwise. */
    fun authorizeAt(call: Call, vararg steps: String): Session =
        authorize(call).also { if (it.currentStep !in steps) throw HttpError(400, "The session is not at this step.") }

    fun status(session: Session): String {
        val expired = clock() - session.createdAt > TimeUnit.DAYS.toMillis(LIFETIME_DAYS)
        return if (expired && session.status !in FINAL) "Expired" else session.status
    }

    /** The session as GET current-step returns it. */
    fun stepBody(session: Session): Map<String, Any?> = session.workflow.config + session.stepData + mapOf(
        "session_id" to session.id,
        "current_step" to session.currentStep,
        "status" to status(session),
        "features" to session.workflow.steps.joinToString("+"),
        "sandbox_scenario" to session.sandboxScenario,
    )

    /**
     * Records an accepted submission for the current step and moves the session on: to [next]
     * when an area names a sub-step, else to the workflow's next step (running backend-only steps
     * on the way). Returns the answer the SDK reads as NextStepResponse.
     */
    fun advance(session: Session, next: String? = null): Map<String, Any?> {
        synchronized(this) {
            if (status(session) == "Expired") throw HttpError(403, "Session expired.")
            if (session.stepIndex >= session.workflow.steps.size) throw HttpError(400, "Session already finished.")
            session.status = "In Progress"
            val ending = session.endings[session.workflow.steps[session.stepIndex]]
            if (ending != null) {
                session.outcome = ending
                session.stepIndex = session.workflow.steps.size
                skipBackendSteps(session)
            } else if (next != null) {
                session.currentStep = next
            } else {
                session.stepIndex++
                skipBackendSteps(session)
            }
        }
        session.listeners.forEach { it(session) }
        return session.workflow.config + session.stepData + mapOf(
            "valid" to true,
            "next_step" to session.currentStep,
            "status" to status(session),
        )
    }

    private fun skipBackendSteps(session: Session) {
        val steps = session.workflow.steps
        while (session.stepIndex < steps.size && steps[session.stepIndex] in BACKEND_ONLY) {
            session.endings[steps[session.stepIndex]]?.let { session.outcome = it; session.stepIndex = steps.size } ?: session.stepIndex++
        }
        if (session.stepIndex < steps.size) {
            session.currentStep = steps[session.stepIndex]
        } else {
            session.currentStep = Session.FINISHED
            session.status = session.outcome
        }
    }

    companion object {
        const val LIFETIME_DAYS = 7L
        const val MAX_ATTEMPTS = 3
        val FINAL = setOf("Approved", "Declined", "In Review")
        val BACKEND_ONLY = setOf("AML", "DATABASE_VALIDATION", "IP_ANALYSIS")
    }
}

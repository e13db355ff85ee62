package com.brilelia.stubs.verification

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Replacement of the identity-verification SDK's backend (the vendor's API host, its web host and
 * the session-status WebSocket), for the tests and the start. One local HTTP server on a free port
 * answers from state kept in memory ([Sessions]); each area of the API is an [Area] in its own file.
 *
 * Point the SDK at it with the system property `brilelia.hosts` set to [hosts] before
 * `DiditSdk.initialize`.
 */
class VerificationBackend(clock: () -> Long = System::currentTimeMillis) : AutoCloseable {

    val sessions = Sessions(clock)
    val phone = CodeArea.phone(sessions)
    val email = CodeArea.email(sessions)
    val epassport = EpassportArea(sessions)
    val questionnaire = QuestionnaireArea(sessions)
    val poa = PoaArea(sessions)
    val kyb = KybArea(sessions)
    val transactions = TransactionsArea(clock)
    val idMethods = IdMethodsArea(sessions) { baseUrl }

    private val documents = DocumentArea(sessions)

    /** Areas answer in turn; the first that recognises the request answers it. */
    private val areas: List<Area> = listOf(
        SessionArea(sessions),
        SessionStatusSocket(sessions),
        kyb,
        transactions,
        documents,
        DocumentAiArea(sessions),
        FaceArea(sessions, documents),
        idMethods,
        ModelArea(),
        phone,
        email,
        epassport,
        questionnaire,
        poa,
        SandboxArea(sessions),
    )

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(Call(request))
        }
    }

    /** Base URL of the server, e.g. `http://127.0.0.1:40123`. */
    val baseUrl: String get() = server.url("/").toString().trimEnd('/')

    /** Value for `brilelia.hosts` that points the SDK's API and web hosts at this server. */
    val hosts: String get() = "$API_HOST=$baseUrl,$WEB_HOST=$baseUrl"

    /** Starts on a free local port. */
    fun start(): VerificationBackend = apply { server.start() }

    override fun close() = server.shutdown()

    private fun route(call: Call): MockResponse = try {
        areas.firstNotNullOfOrNull { it.handle(call) } ?: jsonResponse(404, mapOf("detail" to "Not found."))
    } catch (e: HttpError) {
        jsonResponse(e.status, mapOf("detail" to e.message))
    }

    companion object {
        /** The hosts the SDK names (core/network/SdkEnvironment.kt). */
        const val API_HOST = "verification.vendor.example"
        const val WEB_HOST = "verify.vendor.example"

        /** Starts a backend on a free local port. */
        fun start(clock: () -> Long = System::currentTimeMillis): VerificationBackend = VerificationBackend(clock).start()
    }
}

/** One area of the verification API: answers the requests it recognises, null for the others. */
fun interface Area {
    fun handle(call: Call): MockResponse?
}

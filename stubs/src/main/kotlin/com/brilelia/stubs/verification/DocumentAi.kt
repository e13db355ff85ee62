package com.brilelia.stubs.verification

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * Document AI: POST `/v3/document-ai/documents/` takes one file for one of the session's
 * `document_ai_documents` (its `document_key`). A file of a type the document doesn't allow, or a
 * picture that can't be read, is rejected (at most [MAX_ATTEMPTS] times a document); once every
 * document has a file the session moves on, until then it stays on DOCUMENT_AI.
 */
internal class DocumentAiArea(private val sessions: Sessions) : Area {
    private val uploaded = ConcurrentHashMap<String, MutableSet<String>>()
    private val attempts = ConcurrentHashMap<String, Int>()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v3/document-ai/documents/") ?: return null
        val session = sessions.authorize(call)
        if (session.currentStep != "DOCUMENT_AI") throw HttpError(400, "No document is expected at this step.")
        val form = call.form()
        val key = form.fields["document_key"] ?: throw HttpError(400, "document_key is required.")
        @Suppress("UNCHECKED_CAST")
        val required = (session.workflow.config["document_ai_documents"] as? List<Map<String, Any?>>).orEmpty()
        val document = required.firstOrNull { it["document_key"] == key } ?: throw HttpError(400, "Unknown document_key.")
        val (fileName, data) = form.files["document"] ?: throw HttpError(400, "document is required.")
        val mimeType = if (fileName.endsWith(".pdf")) "application/pdf" else "image/" + fileName.substringAfterLast('.').replace("jpg", "jpeg")
        val allowed = (document["allowed_file_types"] as? List<*>)?.map { it.toString() }.orEmpty()
        val reasons = buildList {
            if (allowed.isNotEmpty() && allowed.none { it == mimeType || it == mimeType.substringAfter('/') }) add("DOCUMENT_AI_UNSUPPORTED_FILE")
            else if (mimeType != "application/pdf" && ImageFacts.read(data) == null) add("DOCUMENT_AI_UNREADABLE_DOCUMENT")
        }
        val keys = uploaded.getOrPut(session.id) { ConcurrentHashMap.newKeySet() }
        if (reasons.isNotEmpty()) {
            val used = attempts.merge(session.id + "/" + key, 1, Int::plus)!!
            return jsonResponse(200, mapOf(
                "valid" to false,
                "next_step" to session.currentStep,
                "uploaded_document_keys" to keys.toList(),
                "rejection" to mapOf(
                    "can_retry" to (used < MAX_ATTEMPTS),
                    "retries_left" to (MAX_ATTEMPTS - used).coerceAtLeast(0),
                    "attempts_used" to used,
                    "max_attempts" to MAX_ATTEMPTS,
                    "reasons" to reasons,
                    "missing_fields" to emptyList<String>(),
                ),
            ))
        }
        keys += key
        val done = required.all { it["document_key"] in keys }
        val answer = if (done) sessions.advance(session) else mapOf("valid" to true, "next_step" to "DOCUMENT_AI", "status" to sessions.status(session))
        return jsonResponse(200, answer + mapOf("uploaded_document_keys" to keys.toList()))
    }

    companion object {
        const val MAX_ATTEMPTS = 3
    }
}

package com.brilelia.stubs.verification

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The questionnaire step: `POST /v2/questionnaire/submit/` takes one form part per answered
 * question (keyed by its uuid, `{"value": ...}` as JSON; files as `{uuid}__{i}`), checks them
 * against the questionnaire the session holds (workflow config `questionnaire`: its sections'
 * items), then moves the session on. An item is required when `is_required` is set and it has no
 * condition of its own; an answer to a question with choices must name one of them.
 */
class QuestionnaireArea(private val sessions: Sessions) : Area {
    /** Accepted answers, by session id: the form fields as sent. */
    val answers = ConcurrentHashMap<String, Map<String, String>>()

    /** Accepted files, by session id: part name to file name and bytes. */
    val files = ConcurrentHashMap<String, Map<String, Pair<String, ByteArray>>>()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v2/questionnaire/submit/")?.let { return submit(call) }
        return null
    }

    private fun submit(call: Call): MockResponse {
        val session = sessions.authorizeAt(call, "QUESTIONNAIRE")
        val questionnaire = session.workflow.config["questionnaire"] as? Map<*, *> ?: throw HttpError(400, "The session has no questionnaire.")
        val form = call.form()
        val items = (questionnaire["sections"] as? List<*>).orEmpty().flatMap { (it as? Map<*, *>)?.get("items") as? List<*> ?: emptyList<Any>() }
        for (item in items.filterIsInstance<Map<*, *>>()) {
            val uuid = item["uuid"] as? String ?: continue
            val value = form.fields[uuid]?.let { runCatching { JSONObject(it).opt("value") }.getOrNull() }
            val answered = form.files.containsKey("${uuid}__0") || when (value) {
                null, JSONObject.NULL, false -> false
                is String -> value.isNotBlank()
                is JSONArray -> value.length() > 0
                else -> true
            }
            val title = item["title"] ?: uuid
            if (!answered) {
                if (item["is_required"] == true && item["condition"] == null && item["required_if"] == null) {
                    throw HttpError(400, "$title: this answer is required.")
                }
                continue
            }
            val choices = (item["choices"] as? List<*>)?.mapNotNull { (it as? Map<*, *>)?.get("value") } ?: continue
            val picked = if (value is JSONArray) (0 until value.length()).map { value.get(it) } else listOf(value)
            if (picked.any { it !in choices }) throw HttpError(400, "$title: not one of the choices.")
        }
        answers[session.id] = form.fields
        files[session.id] = form.files
        return jsonResponse(200, sessions.advance(session))
    }
}

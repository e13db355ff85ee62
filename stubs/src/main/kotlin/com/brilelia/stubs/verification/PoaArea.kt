package com.brilelia.stubs.verification

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse

/**
 * The proof-of-address step: `POST /v2/poa/ocr/` takes the document (`document`, with its
 * `document_mimetype`: an image or a PDF) and moves the session on.
 */
class PoaArea(private val sessions: Sessions) : Area {
    /** Accepted documents, by session id: the MIME type and the bytes. */
    val documents = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v2/poa/ocr/") ?: return null
        val session = sessions.authorizeAt(call, "PROOF_OF_ADDRESS")
        val form = call.form()
        val mimeType = form.fields["document_mimetype"] ?: throw HttpError(400, "document_mimetype is required.")
        if (mimeType !in TYPES) throw HttpError(400, "Unsupported document type.")
        val (_, bytes) = form.files["document"] ?: throw HttpError(400, "document is required.")
        if (bytes.isEmpty()) throw HttpError(400, "The document is empty.")
        documents[session.id] = mimeType to bytes
        return jsonResponse(200, sessions.advance(session))
    }

    companion object {
        val TYPES = setOf("application/pdf", "image/jpeg", "image/png", "image/webp", "image/tiff")
    }
}

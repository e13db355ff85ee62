package com.brilelia.stubs.verification

import okhttp3.mockwebserver.MockResponse

/**
 * Faces: POST `/v1/face/analyze/` takes the selfie of a face step (FACE, LIVENESS,
 * AGE_ESTIMATION). A picture with no face in it (no pixels apart from its border colour) is
 * refused with the feedback code NO_FACE_DETECTED. When the workflow goes on to FACE_MATCH, the
 * answer names that step and the match runs at once against the document's front: the session
 * passes it when the selfie's portrait is the front's colour, else it ends Declined
 * (a low face-match similarity), and the SDK reads the outcome from the current step.
 */
internal class FaceArea(private val sessions: Sessions, private val documents: DocumentArea) : Area {

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/face/analyze/") ?: return null
        val session = sessions.authorize(call)
        if (session.currentStep !in FACE_STEPS) throw HttpError(400, "No face is expected at this step.")
        val (_, data) = call.form().files["image"] ?: throw HttpError(400, "image is required.")
        val selfie = ImageFacts.read(data)
        if (selfie?.portrait == null) {
            return jsonResponse(400, mapOf("detail" to "No face detected.", "feedback_codes" to listOf("NO_FACE_DETECTED")))
        }
        val answer = sessions.advance(session)
        if (session.currentStep == "FACE_MATCH") {
            val front = documents.documents[session.id]?.get("front")?.facts
            if (front == null || !selfie.sameFace(front)) {
                session.outcome = "Declined"
            }
            sessions.advance(session)
        }
        return jsonResponse(200, answer)
    }

    companion object {
        val FACE_STEPS = setOf("FACE", "LIVENESS", "AGE_ESTIMATION")
    }
}

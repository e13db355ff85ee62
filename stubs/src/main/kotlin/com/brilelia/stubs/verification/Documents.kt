package com.brilelia.stubs.verification

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.abs
import okhttp3.mockwebserver.MockResponse

/**
 * What the stub reads from an uploaded picture: its size, a document number taken from its data
 * (the first 9 hex digits of its SHA-256), and its "portrait": the mean colour of the pixels that
 * differ from the border colour (null when none do). Null for data that is no picture.
 */
class ImageFacts(val width: Int, val height: Int, val number: String, val portrait: Int?) {

    /** Whether [other]'s portrait is the same colour within [tolerance] (summed over the channels). */
    fun sameFace(other: ImageFacts, tolerance: Int = 60): Boolean {
        val a = portrait ?: return false
        val b = other.portrait ?: return false
        return (0..2).sumOf { abs((a shr (it * 8) and 0xFF) - (b shr (it * 8) and 0xFF)) } <= tolerance
    }

    companion object {
        fun read(data: ByteArray): ImageFacts? {
            val image = try {
                ImageIO.read(ByteArrayInputStream(data))
            } catch (e: Exception) {
                null
            } ?: return null
            val number = MessageDigest.getInstance("SHA-256").digest(data)
                .joinToString("") { "%02X".format(it) }.take(9)
            return ImageFacts(image.width, image.height, number, portrait(image))
        }

        private fun portrait(image: BufferedImage): Int? {
            val w = image.width
            val h = image.height
            val border = IntArray(3)
            var n = 0
            fun add(rgb: Int, into: IntArray) { into[0] += rgb shr 16 and 0xFF; into[1] += rgb shr 8 and 0xFF; into[2] += rgb and 0xFF }
            for (x in 0 until w) { add(image.getRGB(x, 0), border); add(image.getRGB(x, h - 1), border); n += 2 }
            for (y in 0 until h) { add(image.getRGB(0, y), border); add(image.getRGB(w - 1, y), border); n += 2 }
            for (i in 0..2) border[i] /= n
            val sum = IntArray(3)
            var count = 0
            val step = maxOf(1, minOf(w, h) / 100)
            for (y in 0 until h step step) for (x in 0 until w step step) {
                val rgb = image.getRGB(x, y)
                val d = abs((rgb shr 16 and 0xFF) - border[0]) + abs((rgb shr 8 and 0xFF) - border[1]) + abs((rgb and 0xFF) - border[2])
                if (d > 96) { add(rgb, sum); count++ }
            }
            if (count == 0) return null
            return (sum[0] / count shl 16) or (sum[1] / count shl 8) or (sum[2] / count)
        }
    }
}

/** A side of an identity document as the stub read it. */
class DocumentSide(val type: String, val country: String, val mimeType: String, val facts: ImageFacts?)

/**
 * Identity documents: POST `/v1/kyc/ocr/` takes the front during OCR and, for every type but a
 * passport ("P"), moves the session to OCR_BACK for the back; the back finishes the step. A
 * picture that can't be read, or is under [MIN_SIDE_PX] on its shorter side, is refused; a PDF is
 * taken as it is. The sides read are kept per session in [documents] (the face match reads the
 * front's portrait).
 */
internal class DocumentArea(private val sessions: Sessions) : Area {
    val documents = ConcurrentHashMap<String, MutableMap<String, DocumentSide>>()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/kyc/ocr/") ?: return null
        val session = sessions.authorize(call)
        val step = session.currentStep
        if (step != "OCR" && step != "OCR_BACK") throw HttpError(400, "No document is expected at this step.")
        val form = call.form()
        val type = form.fields["document_type"] ?: throw HttpError(400, "document_type is required.")
        val country = form.fields["country"] ?: throw HttpError(400, "country is required.")
        val (_, data) = form.files["image"] ?: throw HttpError(400, "image is required.")
        val mimeType = form.fields["image_mimetype"] ?: "image/jpeg"
        val facts = if (mimeType == "application/pdf") null else {
            ImageFacts.read(data) ?: throw HttpError(400, "The image could not be read.")
        }
        if (facts != null && minOf(facts.width, facts.height) < MIN_SIDE_PX) throw HttpError(400, "The image is too small.")
        val side = if (step == "OCR") "front" else "back"
        documents.getOrPut(session.id) { ConcurrentHashMap() }[side] = DocumentSide(type, country, mimeType, facts)
        // The session's step data names the document from the front on, so a resumed back finds it.
        if (step == "OCR") session.stepData.putAll(mapOf("document_type" to type, "country" to country))
        val next = if (step == "OCR" && type != "P") "OCR_BACK" else null
        return jsonResponse(200, sessions.advance(session, next) + ("document_number" to facts?.number))
    }

    companion object {
        const val MIN_SIDE_PX = 300
    }
}

package com.brilelia.stubs.verification

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo

/**
 * The NFC step: `POST /v1/kyc/epassport/` takes the data groups read from a passport chip (hex),
 * checks DG1 and DG2 against the hashes in the chip's security object and the MRZ against the
 * session's `mrz_key`, then moves the session on; `POST /v1/kyc/epassport/skip/` skips the step
 * where the workflow sets `allow_nfc_skip`.
 */
class EpassportArea(private val sessions: Sessions) : Area {
    /** The MRZ read from each session's chip. */
    val documents = ConcurrentHashMap<String, MRZInfo>()

    override fun handle(call: Call): MockResponse? {
        call.match("POST", "/v1/kyc/epassport/")?.let { return upload(call) }
        call.match("POST", "/v1/kyc/epassport/skip/")?.let {
            val session = sessions.authorizeAt(call, "NFC")
            if (session.workflow.config["allow_nfc_skip"] != true) throw HttpError(403, "This verification requires the chip.")
            return jsonResponse(200, sessions.advance(session))
        }
        return null
    }

    private fun upload(call: Call): MockResponse {
        val session = sessions.authorizeAt(call, "NFC")
        val body = call.json()
        val groups = body.optJSONObject("dgs") ?: throw HttpError(400, "dgs is required.")
        val dg1 = hex(groups.optString("DG1"))
        val dg2 = hex(groups.optString("DG2"))
        val sod = try {
            SODFile(ByteArrayInputStream(hex(body.optString("sod"))))
        } catch (e: Exception) {
            throw HttpError(400, "The document security object is unreadable.")
        }
        val digest = MessageDigest.getInstance(sod.digestAlgorithm)
        for ((number, data) in mapOf(1 to dg1, 2 to dg2)) {
            if (!digest.digest(data).contentEquals(sod.dataGroupHashes[number])) {
                throw HttpError(400, "DG$number does not match the document security object.")
            }
        }
        val mrz = DG1File(ByteArrayInputStream(dg1)).mrzInfo
        val number = mrz.documentNumber.padEnd(9, '<')
        val key = number + MRZInfo.checkDigit(number) + mrz.dateOfBirth + MRZInfo.checkDigit(mrz.dateOfBirth) +
            mrz.dateOfExpiry + MRZInfo.checkDigit(mrz.dateOfExpiry)
        if (key != session.workflow.config["mrz_key"]) throw HttpError(400, "The chip belongs to another document.")
        documents[session.id] = mrz
        return jsonResponse(200, sessions.advance(session))
    }

    private fun hex(text: String): ByteArray {
        if (text.isEmpty() || text.length % 2 != 0) throw HttpError(400, "Data groups are sent as hex.")
        return ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}

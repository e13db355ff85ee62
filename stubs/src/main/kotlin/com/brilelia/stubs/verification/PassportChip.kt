/*
 * Imitates an ePassport chip that serves only DG1, DG2 and EF.SOD; a real ICAO 9303 LDS1 chip also
 * holds EF.COM (011E), which this stub answers with 6A82 like any other unknown file.
 */
package com.brilelia.stubs.verification

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.imageio.ImageIO
import javax.security.auth.x500.X500Principal
import net.sf.scuba.data.Gender
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.jmrtd.Util
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * Stand-in for an ePassport chip (a device), for the tests: it answers the ISO 7816 commands a
 * reader sends over IsoDep from a small passport data set it makes with JMRTD: DG1 (the MRZ), DG2
 * (a face image) and EF.SOD (their SHA-256 hashes, signed with a throwaway document-signer key).
 * Access opens with Basic Access Control from the MRZ; files are then read under secure messaging
 * (3DES, retail MAC), as ICAO Doc 9303 describes. It has no EF.CardAccess, so readers use BAC.
 */
class PassportChip(
    val documentNumber: String = "L898902C",
    val dateOfBirth: String = "690806",
    val dateOfExpiry: String = "340623",
    surname: String = "ERIKSSON",
    givenNames: String = "ANNA MARIA",
) {
    val mrz = MRZInfo("P", "UTO", surname, givenNames, documentNumber, "UTO", dateOfBirth, Gender.FEMALE, dateOfExpiry, "")
    val dg1: ByteArray = DG1File(mrz).encoded
    val dg2: ByteArray = DG2File(listOf(FaceInfo(listOf(faceImage())))).encoded
    val sod: ByteArray

    /** The key the verification backend gives the SDK for this document (session `mrz_key`). */
    val mrzKey: String
        get() {
            val number = documentNumber.padEnd(9, '<')
            return number + MRZInfo.checkDigit(number) + dateOfBirth + MRZInfo.checkDigit(dateOfBirth) +
                dateOfExpiry + MRZInfo.checkDigit(dateOfExpiry)
        }

    init {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // The document-signer certificate is self-issued (issuer equals subject) and valid for a
        // year from now, whereas a real passport's document signer is issued by its country's
        // CSCA, so a CSCA chain check finds no trusted root for it.
        val signer = X509V3CertificateGenerator().apply {
            setSerialNumber(BigInteger.ONE)
            setIssuerDN(X500Principal("CN=Document Signer, C=UT"))
            setSubjectDN(X500Principal("CN=Document Signer, C=UT"))
            setNotBefore(Date())
            setNotAfter(Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000))
            setPublicKey(keys.public)
            setSignatureAlgorithm("SHA256withRSA")
        }.generate(keys.private)
        val sha256 = { data: ByteArray -> MessageDigest.getInstance("SHA-256").digest(data) }
        sod = SODFile("SHA-256", "SHA256withRSA", mapOf(1 to sha256(dg1), 2 to sha256(dg2)), keys.private, signer).encoded
    }

    private val files = mapOf(0x0101 to dg1, 0x0102 to dg2, 0x011D to sod)
    private val random = SecureRandom()
    private val bc = BouncyCastleProvider()
    private var challenge: ByteArray? = null
    private var session: SecureSession? = null
    private var selected: ByteArray? = null

    private class SecureSession(val encKey: SecretKey, val macKey: SecretKey, val ssc: ByteArray)

    /** Answers one command APDU (what IsoDep.transceive carries) with its response APDU. */
    @Synchronized
    fun transceive(apdu: ByteArray): ByteArray {
        val ins = apdu[1].toInt() and 0xFF
        if (apdu[0].toInt() and 0x0C == 0x0C) return secure(apdu)
        return when (ins) {
            0xA4 -> if (apdu[2].toInt() == 4 && body(apdu).contentEquals(LDS_AID)) OK else sw(0x6A82)
            0x84 -> ByteArray(8).also(random::nextBytes).also { challenge = it } + OK
            0x82 -> mutualAuthenticate(body(apdu))
            else -> sw(0x6D00)
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val rndIc = challenge ?: return sw(0x6985)
        val seed = Util.computeKeySeed(documentNumber.padEnd(9, '<'), dateOfBirth, dateOfExpiry, "SHA-1", true)
        val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
        val kMac = Util.deriveKey(seed, Util.MAC_MODE)
        if (data.size != 40 || !mac(kMac, data.copyOf(32)).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, data.copyOf(32))
        val rndIfd = s.copyOf(8)
        if (!s.copyOfRange(8, 16).contentEquals(rndIc)) return sw(0x6300)
        val kIc = ByteArray(16).also(random::nextBytes)
        val answer = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIc + rndIfd + kIc)
        val sessionSeed = ByteArray(16) { (s[16 + it].toInt() xor kIc[it].toInt()).toByte() }
        session = SecureSession(
            Util.deriveKey(sessionSeed, Util.ENC_MODE),
            Util.deriveKey(sessionSeed, Util.MAC_MODE),
            rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8),
        )
        return answer + mac(kMac, answer) + OK
    }

    /** A command under secure messaging: checks its MAC, runs it, wraps the answer. */
    private fun secure(apdu: ByteArray): ByteArray {
        val s = session ?: return sw(0x6982)
        val objects = tlvs(body(apdu))
        increment(s.ssc)
        val header = byteArrayOf(apdu[0], apdu[1], apdu[2], apdu[3])
        val signed = objects.filter { it.first != 0x8E }.fold(byteArrayOf()) { acc, o -> acc + o.third }
        val expected = mac(s.macKey, s.ssc + Util.pad(header, 8) + signed)
        if (!expected.contentEquals(objects.firstOrNull { it.first == 0x8E }?.second)) {
            session = null
            return sw(0x6988)
        }
        val data = objects.firstOrNull { it.first == 0x87 }?.second?.let {
            Util.unpad(crypt(Cipher.DECRYPT_MODE, s.encKey, it.copyOfRange(1, it.size)))
        } ?: byteArrayOf()
        val le = objects.firstOrNull { it.first == 0x97 }?.second?.let { (it[0].toInt() and 0xFF).takeIf { n -> n > 0 } ?: 256 } ?: 0
        val (answer, status) = run(apdu[1].toInt() and 0xFF, apdu[2].toInt() and 0xFF, apdu[3].toInt() and 0xFF, data, le)
        increment(s.ssc)
        val do87 = if (answer.isEmpty()) byteArrayOf() else tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, s.encKey, Util.pad(answer, 8)))
        val do99 = tlv(0x99, sw(status))
        return do87 + do99 + tlv(0x8E, mac(s.macKey, s.ssc + do87 + do99)) + OK
    }

    private fun run(ins: Int, p1: Int, p2: Int, data: ByteArray, le: Int): Pair<ByteArray, Int> = when (ins) {
        0xA4 -> {
            val fid = if (data.size == 2) ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF) else -1
            selected = files[fid]
            byteArrayOf() to if (selected != null) 0x9000 else 0x6A82
        }
        0xB0 -> {
            val file = selected
            // P1 always counts as the offset's high byte; under ISO 7816-4 a P1 with bit 8 set
            // names a short EF identifier instead, so READ BINARY by short identifier is not
            // served as a real chip would serve it.
            val offset = (p1 shl 8) or p2
            if (file == null) byteArrayOf() to 0x6986
            else if (offset > file.size) byteArrayOf() to 0x6B00
            else file.copyOfRange(offset, minOf(file.size, offset + le)) to 0x9000
        }
        else -> byteArrayOf() to 0x6D00
    }

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    /** ISO 9797-1 MAC algorithm 3 over the data padded with method 2. */
    private fun mac(key: SecretKey, data: ByteArray): ByteArray =
        Mac.getInstance("ISO9797ALG3WITHISO7816-4PADDING", bc).apply { init(key) }.doFinal(data)

    private fun increment(counter: ByteArray) {
        for (i in counter.indices.reversed()) {
            counter[i] = (counter[i] + 1).toByte()
            if (counter[i].toInt() != 0) return
        }
    }

    companion object {
        private val LDS_AID = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        private val OK = byteArrayOf(0x90.toByte(), 0)

        private fun sw(status: Int) = byteArrayOf((status shr 8).toByte(), status.toByte())

        /** The data field of a short command APDU. */
        private fun body(apdu: ByteArray): ByteArray =
            if (apdu.size <= 5) byteArrayOf() else apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF))

        private fun tlv(tag: Int, value: ByteArray): ByteArray {
            val n = value.size
            val length = when {
                n < 0x80 -> byteArrayOf(n.toByte())
                n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + value
        }

        /** Tag, value and whole encoding of each one-byte-tag TLV object in [data]. */
        private fun tlvs(data: ByteArray): List<Triple<Int, ByteArray, ByteArray>> {
            val result = mutableListOf<Triple<Int, ByteArray, ByteArray>>()
            var i = 0
            while (i < data.size) {
                val start = i
                val tag = data[i++].toInt() and 0xFF
                var length = data[i++].toInt() and 0xFF
                if (length > 0x80) {
                    val count = length and 0x7F
                    length = 0
                    repeat(count) { length = (length shl 8) or (data[i++].toInt() and 0xFF) }
                }
                result += Triple(tag, data.copyOfRange(i, i + length), data.copyOfRange(start, i + length))
                i += length
            }
            return result
        }

        private fun faceImage(): FaceImageInfo {
            // The portrait is an unpainted, hence all-black, 24 by 32 JPEG, not a photograph of
            // the holder.
            val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
            return FaceImageInfo(
                Gender.FEMALE, FaceImageInfo.EyeColor.UNSPECIFIED, 0, FaceImageInfo.HAIR_COLOR_UNSPECIFIED,
                FaceImageInfo.EXPRESSION_UNSPECIFIED.toInt(), intArrayOf(0, 0, 0), intArrayOf(0, 0, 0),
                FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
                FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, emptyArray(), 24, 32,
                ByteArrayInputStream(jpeg), jpeg.size, FaceImageInfo.IMAGE_DATA_TYPE_JPEG,
            )
        }
    }
}

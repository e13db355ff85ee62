/*
 * Turns device-class signals into a 32-hex-character fingerprint: entries sorted by key and joined
 * as key:value with pipes, so {b:2, a:null} becomes "a:|b:2", then SHA-256 hashed over UTF-8 and
 * hex-encoded.
 */
@file:JvmName("DeviceIdentifierKt")

package me.didit.sdk.core.utils

import java.security.MessageDigest

fun computeDeviceClassCompositeHash(stable: Map<String, String?>): String {
    val canonical = stable.toSortedMap().entries
        .joinToString("|") { "${it.key}:${it.value ?: ""}" }
    val sha = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    val hex = CharArray(sha.size * 2)
    val digits = "0123456789abcdef"
    for (i in sha.indices) {
        val v = sha[i].toInt() and 0xFF
        hex[i * 2] = digits[v ushr 4]
        hex[i * 2 + 1] = digits[v and 0x0F]
    }
    return String(hex).take(32)
}

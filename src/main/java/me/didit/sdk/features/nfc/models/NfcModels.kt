/*
 * Renders bytes as uppercase hex, two characters per byte.
 */
package me.didit.sdk.features.nfc.models

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()


/**
 * Converts a ByteArray to a hex string
 */
fun ByteArray.toHexString(): String {
    val result = CharArray(size * 2)
    for (index in indices) {
        // Masking maps signed bytes to 0..255, so -1 becomes 255, written "FF".
        val value = this[index].toInt() and 0xFF
        result[index * 2] = HEX_CHARS[value ushr 4]
        result[index * 2 + 1] = HEX_CHARS[value and 0x0F]
    }
    return String(result)
}

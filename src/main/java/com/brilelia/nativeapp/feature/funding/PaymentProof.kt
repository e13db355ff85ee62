package com.brilelia.nativeapp.feature.funding

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

/**
 * Reads a receipt or screenshot the user picked, as its bytes and its MIME type for the
 * payment-proof upload. The type comes from the file's own signature, so only real PNG or JPEG
 * images pass; anything else, an empty file or one over 5 MB is refused here before upload.
 */
fun readPaymentProof(context: Context, uri: Uri): Pair<ByteArray, String> {
    val bytes = requireNotNull(context.contentResolver.openInputStream(uri)) { "The chosen file could not be opened." }
        .use { input ->
            // Reads at most one byte past the limit, so an oversized file is never held whole.
            val bytes = ByteArrayOutputStream()
            val chunk = ByteArray(64 * 1024)
            while (bytes.size() <= MAX_PROOF_BYTES) bytes.write(chunk, 0, input.read(chunk).takeIf { it >= 0 } ?: break)
            bytes.toByteArray()
        }
    require(bytes.isNotEmpty() && bytes.size <= MAX_PROOF_BYTES) { "Choose a PNG or JPEG screenshot up to 5 MB." }
    val mime = when {
        bytes.startsWith(0x89, 0x50, 0x4E, 0x47) -> "image/png"
        bytes.startsWith(0xFF, 0xD8, 0xFF) -> "image/jpeg"
        else -> throw IllegalArgumentException("Choose a PNG or JPEG screenshot up to 5 MB.")
    }
    return bytes to mime
}

private fun ByteArray.startsWith(vararg signature: Int) =
    size >= signature.size && signature.indices.all { this[it] == signature[it].toByte() }

private const val MAX_PROOF_BYTES = 5 * 1024 * 1024

/*
 * Copies the content at a picked screenshot's uri into memory through the content resolver,
 * capping the total size at 5 MB.
 */
package com.brilelia.nativeapp.feature.services

import android.app.Application
import android.net.Uri
import java.io.ByteArrayOutputStream

private class ScreenshotBytesReader(private val context: Application, private val uri: Uri) {
    @Suppress("LoopWithTooManyJumpStatements") suspend operator fun invoke(): ByteArray = context.contentResolver.openInputStream(uri)?.use { input ->
        ByteArrayOutputStream().run {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The check runs before each write, so exactly 5 MB passes, and the chunk that
                // would exceed it throws with this message.
                require(size() + read <= 5 * 1024 * 1024) { "Choose a screenshot up to 5 MB." }
                write(buffer, 0, read)
            }
            toByteArray()
        }
    } ?: error("File unavailable")
}

/** The bytes of the payment screenshot at [uri], at most 5 MB. */
internal suspend fun Application.uploadBytes(uri: Uri): ByteArray = ScreenshotBytesReader(this, uri)()

package me.didit.sdk.features.sandbox

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import androidx.annotation.DrawableRes
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor

/**
 * Decodes a drawable into compressed JPEG bytes via
 * [ImageProcessor.compressForFileUpload].
 */
internal object SandboxSampleLoader {

    /**
     * Returns JPEG bytes for the drawable identified by [resId], or `null`
     * if the resource cannot be decoded for any reason.
     */
    fun loadJpegBytes(context: Context, @DrawableRes resId: Int): ByteArray? {
        return try {
            // decodeResource returns null when the resource can't be decoded as a bitmap, and that
            // is treated like an exception.
            val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return null
            ImageProcessor.compressForFileUpload(bitmap)
        } catch (e: Exception) {
            // The caller gets null either way; logging happens only when SDK logging is enabled.
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[SandboxSampleLoader] Failed to decode sample resource: ${e.message}")
            null
        }
    }
}

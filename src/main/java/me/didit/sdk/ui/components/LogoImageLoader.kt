/*
 * Holds one SVG-capable Coil loader per process, built on first use.
 */
package me.didit.sdk.ui.components

import android.content.Context
import coil.ImageLoader
import coil.decode.SvgDecoder

/**
 * Lazily created, shared Coil `ImageLoader` with SVG decoding support.
 */
internal object LogoImageLoader {
    @Volatile
    private var instance: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        instance?.let { return it }
        // Rechecking inside the lock stops two racing threads from each building a loader.
        return synchronized(this) {
            instance ?: ImageLoader.Builder(context.applicationContext)
                .components { add(SvgDecoder.Factory()) }
                .build()
                .also { instance = it }
        }
    }
}

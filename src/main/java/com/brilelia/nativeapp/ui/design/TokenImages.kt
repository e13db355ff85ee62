package com.brilelia.nativeapp.ui.design

import android.content.Context
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.brilelia.nativeapp.data.NativeHttp
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Token picture URL the APK fetches and Coil can render. Only `https` API URLs and rooted same-origin paths are
 * external candidates; user info and every non-web scheme are rejected.
 */
fun tokenLogoUrl(value: String): String? {
    // A literal "null" string counts as absent, like an empty value.
    val trimmed = value.trim().takeIf { it.isNotEmpty() && it != "null" } ?: return null
    // Rooted paths get the API origin prepended, so even "//host" stays on that host.
    val absolute = if (trimmed.startsWith("/")) "https://api.wallet.example$trimmed" else trimmed
    val parsed = absolute.toHttpUrlOrNull() ?: return null
    // Only https with no user info passes.
    return parsed.takeIf { it.scheme == "https" && it.username.isEmpty() && it.password.isEmpty() }?.let { NativeHttp.hosted(it) }?.toString()
}

/**
 * One cached instance, created lazily under the function's lock.
 */
private var sharedTokenLoader: ImageLoader? = null

/**
 * One image loader reused by the whole UI, with SVG decoding so vector token artwork renders.
 */
@Synchronized
fun tokenImageLoader(context: Context): ImageLoader =
    sharedTokenLoader ?: ImageLoader.Builder(context.applicationContext)
        .components { add(SvgDecoder.Factory()) }
        .crossfade(false)
        .build()
        .also { sharedTokenLoader = it }

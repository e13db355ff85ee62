package com.brilelia.nativeapp.data

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Response

object NativeHttp {
    /**
     * The client every exchange call is built from. Its interceptor sends each request on to the host
     * that [hosted] names for it, after the callers have checked the URL they built.
     */
    val publicClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain -> chain.proceed(chain.request().let { it.newBuilder().url(hosted(it.url)).build() }) }
        .build()

    /**
     * The system property `brilelia.hosts` (`host=baseUrl[,host=baseUrl...]`) points a host the code
     * names at another base URL: its scheme, host and port replace the URL's, and the path is kept.
     * Without the property, or for any other host, the URL stays as given.
     */
    fun hosted(url: HttpUrl): HttpUrl {
        val target = System.getProperty("brilelia.hosts").orEmpty().split(',')
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].equals(url.host, ignoreCase = true) }
            ?.get(1)?.toHttpUrlOrNull() ?: return url
        return url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
    }

    fun hosted(url: String): String = url.toHttpUrlOrNull()?.let { hosted(it).toString() } ?: url
}

/**
 * Runs the call without blocking the caller and reads the body as text, refusing one over [limit]
 * bytes unread. Cancelling the coroutine cancels the call.
 */
suspend fun Call.awaitBoundedBody(limit: Long = 2_000_000L): HttpPayload = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = continuation.resumeWith(Result.failure(e))

        override fun onResponse(call: Call, response: Response) = continuation.resumeWith(runCatching {
            response.use {
                val source = requireNotNull(it.body).source()
                if (source.request(limit + 1)) throw IOException("Response too large")
                HttpPayload(it.code, it.headers, source.readUtf8())
            }
        })
    })
}

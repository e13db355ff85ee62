/*
 * Adds device fingerprint headers to every outgoing request, plus a Session-Token header when a
 * token is set, then passes the rebuilt request down the OkHttp chain.
 */
package me.didit.sdk.core.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor that adds SDK-specific headers to all API requests.
 */
internal class HeaderInterceptor(
    private val context: Context,
) : Interceptor {

    var sessionToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        
        val builder = original.newBuilder()
            .let { DeviceFingerprintTransport.addHeaders(it, context) }

        // While the token is null, no Session-Token header is added.
        sessionToken?.let {
            builder.addHeader("Session-Token", it)
        }

        return chain.proceed(builder.build())
    }
}

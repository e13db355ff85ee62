/*
 * A raw HTTP response: status code, headers and body text, where successful means any 2xx code.
 */
package com.brilelia.nativeapp.data

import okhttp3.Headers

data class HttpPayload(
    val code: Int,
    val headers: Headers,
    val body: String,
) {
    val successful: Boolean get() = code in 200..299
}

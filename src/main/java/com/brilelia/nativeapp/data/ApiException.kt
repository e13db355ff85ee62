/*
 * An IOException that carries the HTTP status and an optional retry-after delay in seconds.
 */
package com.brilelia.nativeapp.data

import java.io.IOException

class ApiException(
    val code: Int,
    message: String,
    val retryAfterSeconds: Int? = null,
) : IOException(message)

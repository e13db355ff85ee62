package me.didit.sdk.core.network

/**
 * Error raised for a failed API call.
 *
 * @property statusCode HTTP status code.
 * @property message Human-readable error message.
 * @property errorCode Optional error code; null when none was provided.
 */
class ApiException(
    val statusCode: Int,
    override val message: String,
    val errorCode: String? = null,
) : Exception(message) {

    /** True when the status code is HTTP 403. */
    val isForbidden: Boolean get() = statusCode == 403
}

/*
 * Exception for a detector runtime that cannot be used, with an optional cause.
 */
package me.didit.sdk.core.ml

class DetectorRuntimeUnavailableException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)

/*
 * Defines a sealed set of transaction failures: token problems, network failures that wrap their
 * cause, and validation errors that carry per-field details.
 */
package me.didit.sdk.transactions

/** Base exception for transaction errors. */
sealed class DiditTransactionException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class InvalidToken(message: String) : DiditTransactionException(message)
    class ExpiredToken(message: String) : DiditTransactionException(message)
    /**
     * Takes the cause's message when it has one, else a fixed fallback text.
     */
    class Network(cause: Throwable) : DiditTransactionException(cause.message ?: "Network error", cause)
    class Validation(
        val fieldErrors: Map<String, Any>,
        message: String,
    ) : DiditTransactionException(message)
}

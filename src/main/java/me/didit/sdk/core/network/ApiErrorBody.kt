/*
 * Turns a backend JSON error body into one readable message, falling back to a status-code message
 * when the body is null, cannot be parsed as an object, or yields nothing.
 */
package me.didit.sdk.core.network

import com.google.gson.Gson

/**
 * Shared parsing for Didit backend JSON error bodies.
 */
internal object ApiErrorBody {

    private val gson = Gson()

    /**
     * Extract a human-readable message from an error response body.
     * Tries `non_field_errors`, `detail`, `message`, `company_data`, then all fields.
     */
    fun message(responseBody: String?, statusCode: Int): String {
        val fallback = "Request failed with status $statusCode"
        if (responseBody == null) return fallback
        return try {
            val json = gson.fromJson(responseBody, Map::class.java)
            if (json !is Map<*, *>) return fallback
            when {
                // Keys are checked in this order and the first match wins, so
                // {"detail":"x","message":"y"} yields "x".
                json["non_field_errors"] is List<*> ->
                    (json["non_field_errors"] as List<*>).joinToString(", ")
                json["detail"] is String -> json["detail"] as String
                json["message"] is String -> json["message"] as String
                json["company_data"] is Map<*, *> ->
                    (json["company_data"] as Map<*, *>).entries.joinToString("; ") { (k, v) ->
                        "$k: ${if (v is List<*>) v.joinToString(", ") else v}"
                    }
                else -> json.entries.joinToString("; ") { (k, v) ->
                    "$k: ${if (v is List<*>) v.joinToString(", ") else v}"
                }.ifBlank { fallback }
            }
        } catch (_: Exception) {
            // Malformed JSON, or a top level that is not an object, throws during parsing and ends
            // here.
            fallback
        }
    }
}

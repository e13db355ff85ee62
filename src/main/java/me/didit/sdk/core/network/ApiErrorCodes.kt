package me.didit.sdk.core.network

import com.google.gson.Gson

/**
 * Stable `code` values the backend puts in error JSON.
 *
 * [ApiErrorBody.message] picks a human-readable string; use these
 * constants when you need to branch on failure type programmatically.
 */
internal object ApiErrorCodes {

    private val gson = Gson()

    /** Country / registry not supported for this customer. */
    const val KYB_REGISTRY_COUNTRY_UNSUPPORTED = "kyb_registry_country_unsupported"

    /** Registry provider unavailable. */
    const val KYB_REGISTRY_PROVIDER_UNAVAILABLE = "kyb_registry_provider_unavailable"

    /**
     * Read the top-level `code` field from a JSON error body, if present.
     */
    fun parse(responseBody: String?): String? {
        if (responseBody == null) return null
        return try {
            // Gson returns null for a literal JSON null body, and the safe call passes that
            // through.
            val json = gson.fromJson(responseBody, Map::class.java)
            // A code that is not a string, such as a number, is treated as absent.
            val code = json?.get("code") as? String
            // A blank code counts as no code.
            code?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // Malformed or non-object JSON yields null instead of throwing.
            null
        }
    }
}

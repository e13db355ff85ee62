package me.didit.sdk.models.session

import com.google.gson.JsonElement

/**
 * Resolves a plain JSON string or a language-keyed object to a string,
 * falling back to English and then to the first entry of the object.
 */
object LocalizedStringResolver {

    fun resolve(element: JsonElement?, language: String = "en"): String? {
        if (element == null || element.isJsonNull) return null
        return when {
            // Non-string primitives such as numbers or booleans resolve to null, not to their
            // text.
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // Falls back to English, then to the first entry; an empty object yields null.
                obj[language]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                    ?: obj["en"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                    ?: obj.entrySet().firstOrNull()?.value
                        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            }
            else -> null
        }
    }
}

package me.didit.sdk.models.session

/**
 * Normalizes accepted-format inputs (short names, extensions, MIME types) to
 * canonical MIME types.
 */
internal object DocumentAiMimeTypes {

    val defaults: List<String> = listOf(
        "application/pdf",
        "image/jpeg",
        "image/jpg",
        "image/png",
        "image/webp",
    )

    private val extensionToMime = mapOf(
        "pdf" to "application/pdf",
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "webp" to "image/webp",
        "tiff" to "image/tiff",
        "tif" to "image/tiff",
        "zip" to "application/zip",
    )

    /**
     * Normalize an input MIME list to canonical MIME types. Dedupes and keeps
     * ordering; an empty list falls back to [defaults].
     *
     * @param types MIME types, short type names or extensions
     * @return Normalized MIME types
     */
    fun normalize(types: List<String>): List<String> {
        val source = types.ifEmpty { defaults }
        // Insertion-ordered set: "jpg" and "jpeg" both yield "image/jpeg", which appears once, at
        // its first position.
        val out = linkedSetOf<String>()
        for (raw in source) {
            // Values containing a slash are kept verbatim, without lowercasing or validation.
            val canonical = if (raw.contains("/")) {
                raw
            } else {
                val key = raw.removePrefix(".").lowercase()
                // Unknown names fall back to an application subtype, e.g. ".docx" becomes
                // "application/docx".
                extensionToMime[key] ?: "application/$key"
            }
            out.add(canonical)
        }
        return out.toList()
    }

    /**
     * Render a human-readable label for an accepted-formats row, e.g.
     * `application/pdf` -> `PDF`, `image/jpeg` -> `JPEG`.
     */
    fun displayLabel(mimeTypes: List<String>): String {
        val out = linkedSetOf<String>()
        for (mime in mimeTypes) {
            val tail = if (mime.contains("/")) mime.substringAfterLast("/") else mime
            // For "image/" the tail is empty, so the whole string is uppercased instead.
            out.add((tail.ifEmpty { mime }).uppercase())
        }
        return out.joinToString(", ")
    }
}

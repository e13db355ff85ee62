package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

// MARK: - DocumentsAllowed

/**
 * Per-country document availability.
 */
data class DocumentsAllowed(
    val countries: Map<String, CountryDocuments>
) {
    /** Country codes that have at least one enabled document, sorted alphabetically. */
    fun allowedCountryCodes(): List<String> =
        countries
            .filter { it.value.enabledDocumentTypes(it.key).isNotEmpty() }
            .keys
            .sorted()

    /** Enabled documents for a given country code (looked up case-insensitively). */
    fun enabledDocuments(countryCode: String): List<DocumentType> =
        countries[countryCode.uppercase()]?.enabledDocumentTypes(countryCode) ?: emptyList()

    /**
     * Enabled documents intersected with [expectedDocumentTypes]. A `null` list
     * returns all enabled documents unfiltered.
     */
    fun enabledDocuments(countryCode: String, expectedDocumentTypes: List<DocumentType>?): List<DocumentType> {
        // Result keeps the order of the enabled list; an empty expected list yields an empty
        // result, unlike null.
        val base = enabledDocuments(countryCode)
        return if (expectedDocumentTypes == null) base else base.filter { it in expectedDocumentTypes }
    }

    /** Strict check for `(type, countryCode)`. */
    fun isDocumentEnabled(type: DocumentType, countryCode: String): Boolean =
        countries[countryCode.uppercase()]?.isEnabled(type) == true

    /**
     * Returns the entry even when none of its documents are enabled, unlike allowedCountryCodes.
     */
    fun documents(countryCode: String): CountryDocuments? = countries[countryCode.uppercase()]

    /**
     * Recomputed on every read, filtering and sorting all countries each time.
     */
    val countryCount: Int get() = allowedCountryCodes().size
    val isSingleCountry: Boolean get() = countryCount == 1

    /** The only available country, or `null`. */
    val singleCountryCode: String?
        get() {
            // Countries with no enabled document are ignored, so {"US": none enabled, "FR":
            // passport} gives "FR".
            val codes = allowedCountryCodes()
            return if (codes.size == 1) codes.firstOrNull() else null
        }

    companion object {
        /** Convert a parsed JSON map into a structured `DocumentsAllowed`; `null` for a missing or empty map. */
        fun from(raw: Map<String, CountryDocumentsRaw>?): DocumentsAllowed? {
            // Missing and empty both give null, so an instance always has at least one country.
            if (raw.isNullOrEmpty()) return null
            return DocumentsAllowed(
                countries = raw.mapValues { CountryDocuments.from(it.value) }
            )
        }
    }
}

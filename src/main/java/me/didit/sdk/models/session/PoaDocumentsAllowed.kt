/*
 * Wraps per-country proof-of-address document settings and answers which countries and document
 * types a user may choose. Each lookup uppercases the given code before reading the map, so the
 * map's keys must be uppercase to match. A country whose enabledDocumentTypes list is empty counts
 * as not allowed, and the single-country and single-option properties all build on that filtered
 * list.
 */
package me.didit.sdk.models.session

data class PoaDocumentsAllowed(
    val countries: Map<String, CountryPoaDocuments>
) {
    /**
     * The list is rebuilt and sorted on every call, so callers see the same order each time.
     */
    fun allowedCountryCodes(): List<String> {
        return countries.filter { it.value.enabledDocumentTypes().isNotEmpty() }
            .keys
            .sorted()
    }

    fun enabledDocuments(countryCode: String): List<POADocumentType> {
        return countries[countryCode.uppercase()]?.enabledDocumentTypes() ?: emptyList()
    }

    fun isDocumentEnabled(type: POADocumentType, countryCode: String): Boolean {
        return countries[countryCode.uppercase()]?.isEnabled(type) ?: false
    }

    fun documents(countryCode: String): CountryPoaDocuments? {
        return countries[countryCode.uppercase()]
    }

    fun ageMonths(type: POADocumentType, countryCode: String): Int? {
        return countries[countryCode.uppercase()]?.ageMonths(type)
    }

    fun subtypesConfig(countryCode: String): Map<String, PoaSubtypeConfig> {
        return countries[countryCode.uppercase()]?.subtypesConfig ?: emptyMap()
    }

    val countryCount: Int get() = allowedCountryCodes().size
    val isSingleCountry: Boolean get() = countryCount == 1
    val singleCountryCode: String? get() = allowedCountryCodes().singleOrNull()

    /**
     * True only when exactly one country is allowed and that country has exactly one enabled type.
     */
    val isSingleOption: Boolean
        get() {
            val codes = allowedCountryCodes()
            if (codes.size != 1) return false
            return enabledDocuments(codes.first()).size == 1
        }

    val singleOptionData: Pair<String, POADocumentType>?
        get() {
            // singleOptionData returns that one country code and its single type as a pair.
            if (!isSingleOption) return null
            val code = singleCountryCode ?: return null
            val type = enabledDocuments(code).firstOrNull() ?: return null
            return Pair(code, type)
        }

    companion object {
        fun from(raw: Map<String, CountryPoaDocumentsRaw>?): PoaDocumentsAllowed? {
            // A missing or empty map gives null, not an object with no countries.
            if (raw.isNullOrEmpty()) return null
            return PoaDocumentsAllowed(
                countries = raw.mapValues { CountryPoaDocuments.from(it.value) }
            )
        }
    }
}

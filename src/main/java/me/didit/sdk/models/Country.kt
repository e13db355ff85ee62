package me.didit.sdk.models

import java.text.Normalizer
import me.didit.sdk.core.utils.CountryUtils

/**
 * Represents a country with various code formats and display properties
 */
data class Country(
    val code: String,      // ISO 3166-1 alpha-3 code (e.g., "USA")
    val alpha2Code: String // ISO 3166-1 alpha-2 code (e.g., "US")
) {
    /**
     * The name of the country
     */
    val name: String
        get() = CountryUtils.getCountryName(code)

    /**
     * URL to the country's flag image
     */
    val flagUrl: String
        get() = CountryUtils.getFlagUrl(code)

    /**
     * Country flag emoji
     */
    val flagEmoji: String
        get() = alpha2Code.uppercase()
            .map { char -> String(Character.toChars(char.code + 0x1F1E6 - 'A'.code)) }
            .joinToString("")

    companion object {
        /**
         * Sample countries
         */
        val sampleCountries = listOf(
            Country(code = "USA", alpha2Code = "US"),
            Country(code = "GBR", alpha2Code = "GB"),
            Country(code = "DEU", alpha2Code = "DE"),
            Country(code = "FRA", alpha2Code = "FR"),
            Country(code = "ESP", alpha2Code = "ES"),
            Country(code = "ITA", alpha2Code = "IT"),
            Country(code = "JPN", alpha2Code = "JP"),
            Country(code = "BRA", alpha2Code = "BR")
        )

        val unitedStates = Country(code = "USA", alpha2Code = "US")
        val unitedKingdom = Country(code = "GBR", alpha2Code = "GB")
        val germany = Country(code = "DEU", alpha2Code = "DE")
        val france = Country(code = "FRA", alpha2Code = "FR")
        val spain = Country(code = "ESP", alpha2Code = "ES")

        /**
         * Create a Country from an ISO 3166-1 alpha-3 code
         */
        fun from(alpha3: String): Country? {
            // Kotlin's uppercase() ignores the device locale, so "usa" becomes "USA" on every
            // device before the lookup.
            val normalizedAlpha3 = alpha3.uppercase()
            // An unknown code gives null, which lets fromAny fall back to the alpha-2 lookup.
            val alpha2 = CountryUtils.alpha3ToAlpha2(normalizedAlpha3) ?: return null
            return Country(code = normalizedAlpha3, alpha2Code = alpha2.uppercase())
        }

        /**
         * Create a Country from an ISO 3166-1 alpha-2 code
         */
        fun fromAlpha2(alpha2: String): Country? {
            val normalizedAlpha2 = alpha2.uppercase()
            val alpha3 = CountryUtils.alpha2ToAlpha3(normalizedAlpha2) ?: return null
            return Country(code = alpha3.uppercase(), alpha2Code = normalizedAlpha2)
        }

        /**
         * Create a Country from any code (alpha-2 or alpha-3)
         */
        fun fromAny(code: String): Country? =
            from(code) ?: fromAlpha2(code)

        /**
         * Create Country list from allowed codes, sorted by name
         */
        fun fromAllowedCodes(codes: List<String>): List<Country> =
            codes.mapNotNull { from(it) }.sortedBy { it.name.lowercase() }

        /**
         * Search countries by name, alpha-3 code or alpha-2 code
         */
        fun search(query: String, countries: List<Country>): List<Country> {
            // Only an exactly empty query returns the list unchanged. A whitespace-only query is
            // still matched as text.
            if (query.isEmpty()) return countries
            
            // The query gets the same accent stripping as the names, so "e" matches a name spelled
            // with "é" and the reverse. Codes are only lowercased.
            val normalizedQuery = normalize(query).lowercase()
            return countries.filter { country ->
                normalize(country.name).lowercase().contains(normalizedQuery) ||
                country.code.lowercase().contains(normalizedQuery) ||
                country.alpha2Code.lowercase().contains(normalizedQuery)
            }
        }

        private fun normalize(text: String): String {
            // Remove diacritical marks for better search
            val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
            // This block covers combining marks U+0300 to U+036F. NFD splits "é" into "e" plus
            // U+0301, and removing the mark leaves "e".
            val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            return pattern.replace(normalized, "")
        }
    }
}

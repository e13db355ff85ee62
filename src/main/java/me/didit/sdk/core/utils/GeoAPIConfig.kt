package me.didit.sdk.core.utils

/**
 * Specification for a geolocation API used to detect the user's country.
 */
internal data class GeoAPIConfig(
    /** API endpoint URL. */
    val url: String,
    /** Function that extracts the country code from an API response. */
    val extractCountry: (String) -> String?,
)

package me.didit.sdk.features.document

import me.didit.sdk.models.Country

/**
 * Geo-locked country pre-selection gating.
 *
 * A provisional geo-IP match may be pre-selected when it is one of the
 * available countries.
 */
internal object DocumentCountrySelection {
    /**
     * @return a [Country] to pre-select if the geo-IP-detected alpha-2 is a
     *   member of [available], or null when:
     *   - [isProvisional] is false (already upgraded, nothing to do),
     *   - the detected code is missing or not a known alpha-2 code,
     *   - the detected country is not in the available list.
     */
    fun geoUpgrade(
        isProvisional: Boolean,
        geoDetectedAlpha2: String?,
        available: List<Country>,
    ): Country? {
        if (!isProvisional) return null
        val code = geoDetectedAlpha2 ?: return null
        val country = Country.fromAlpha2(code) ?: return null
        // Matches by code and returns the instance built from the alpha-2, not the entry taken
        // from available.
        return if (available.any { it.code == country.code }) country else null
    }
}

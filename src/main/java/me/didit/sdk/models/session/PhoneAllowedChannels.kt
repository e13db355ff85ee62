/*
 * Wraps per-country phone channel settings keyed by country code and answers which channels a
 * country offers and which channel to preselect. from converts each raw country entry and returns
 * null for a null or empty map, so an instance built through it has at least one country. Lookups
 * uppercase the given code, so they only hit uppercase keys.
 */
package me.didit.sdk.models.session

/**
 * Available phone channels configuration.
 */
data class PhoneAllowedChannels(
    val countries: Map<String, PhoneCountryChannels>
) {
    fun allowedCountryCodes(): List<String> = countries.keys.sorted()

    val hasCountryRestrictions: Boolean
        get() = countries.isNotEmpty()

    val countryCount: Int
        get() = countries.size

    fun isCountryAllowed(countryCode: String): Boolean =
        countries.containsKey(countryCode.uppercase())

    fun channels(countryCode: String): List<PhoneChannel> {
        val cc = countryCode.uppercase()
        return countries[cc]?.availableChannels ?: listOf(PhoneChannel.SMS)
    }

    /**
     * WhatsApp wins over SMS when both are offered; an unknown country falls back through channels
     * to SMS.
     */
    fun defaultChannel(countryCode: String): PhoneChannel {
        val available = channels(countryCode)
        return when {
            available.contains(PhoneChannel.WHATSAPP) -> PhoneChannel.WHATSAPP
            available.contains(PhoneChannel.SMS) -> PhoneChannel.SMS
            else -> available.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    fun countryChannels(countryCode: String): PhoneCountryChannels? =
        countries[countryCode.uppercase()]

    companion object {
        fun from(raw: Map<String, PhoneCountryChannelsRaw>?): PhoneAllowedChannels? {
            if (raw.isNullOrEmpty()) return null
            val countries = raw.mapValues { (_, value) -> PhoneCountryChannels.from(value) }
            return PhoneAllowedChannels(countries)
        }
    }
}

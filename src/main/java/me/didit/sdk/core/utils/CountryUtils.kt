package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale
import java.util.MissingResourceException
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig

/**
 * ISO 3166-1 country codes (alpha-2 and alpha-3), display names, flag URLs and calling codes.
 * Names come from the platform locale data, calling codes from libphonenumber.
 */
object CountryUtils {

    private val phoneUtil: PhoneNumberUtil by lazy { PhoneNumberUtil.getInstance() }

    private val alpha3ToAlpha2Map: Map<String, String> by lazy {
        Locale.getISOCountries().mapNotNull { a2 -> alpha2ToAlpha3(a2)?.let { it to a2 } }.toMap()
    }

    /** "US" gives "USA"; an unknown code gives null. */
    fun alpha2ToAlpha3(alpha2: String): String? = try {
        Locale("", alpha2.uppercase(Locale.ROOT)).isO3Country.takeIf { it.isNotEmpty() }
    } catch (_: MissingResourceException) {
        null
    }

    /** "USA" gives "US"; an unknown code gives null. */
    fun alpha3ToAlpha2(alpha3: String): String? = alpha3ToAlpha2Map[alpha3.uppercase(Locale.ROOT)]

    /** Country name in the SDK's language, for an alpha-2 or alpha-3 code; the code itself when unknown. */
    fun getCountryName(code: String): String {
        val alpha2 = if (code.length == 3) alpha3ToAlpha2(code) ?: return code else code.uppercase(Locale.ROOT)
        val name = Locale("", alpha2).getDisplayCountry(DiditSdk.getSdkLocale())
        return name.ifBlank { code }
    }

    /** Flag image on the web host, for an alpha-2 or alpha-3 code. */
    fun getFlagUrl(code: String): String {
        val alpha2 = if (code.length == 3) alpha3ToAlpha2(code) ?: code else code
        return "${ApiConfig.webUrl}/images/flags/${alpha2.lowercase(Locale.ROOT)}.png"
    }

    /** "DE" gives "49" (no plus sign); null when the country has no calling code. */
    fun alpha2ToCallingCode(alpha2: String): String? =
        phoneUtil.getCountryCodeForRegion(alpha2.uppercase(Locale.ROOT)).takeIf { it != 0 }?.toString()

    /** "49" gives "DE": the main country of a calling code, or null when none uses it. */
    fun callingCodeToAlpha2(callingCode: String): String? {
        val code = callingCode.trimStart('+').toIntOrNull() ?: return null
        return phoneUtil.getRegionCodeForCountryCode(code).takeIf { it != PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY && it != "ZZ" }
    }

    /** Every country with a calling code, as (alpha-2, calling code) pairs. */
    fun getAllCountriesWithCallingCodes(): List<Pair<String, String>> =
        Locale.getISOCountries().mapNotNull { a2 -> alpha2ToCallingCode(a2)?.let { a2 to it } }
}

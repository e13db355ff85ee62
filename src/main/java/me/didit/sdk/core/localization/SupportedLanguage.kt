/*
 * Maps language codes to a fixed set of languages, each with a native display name and a code for
 * Android resources. fromCode first normalizes the input, turning legacy codes into current ones
 * and underscores into hyphens, and then matches entries without regard to case. fromDeviceLocale
 * builds codes from the default Locale: it tries language plus country first, then the language
 * alone, and falls back to ENGLISH.
 */
package me.didit.sdk.core.localization

import java.util.Locale

/**
 * Languages supported by the SDK.
 */
enum class SupportedLanguage(
    val code: String,
    val displayName: String,
    val androidResourceCode: String = code
) {
    ENGLISH("en", "English"),
    ALBANIAN("sq", "Shqip"),
    ARABIC("ar", "العربية"),
    BULGARIAN("bg", "Български"),
    BENGALI("bn", "বাংলা"),
    BOSNIAN("bs", "Bosanski"),
    CATALAN("ca", "Català"),
    MONTENEGRIN("sr-ME", "Crnogorski"),
    CZECH("cs", "Čeština"),
    DANISH("da", "Dansk"),
    GERMAN("de", "Deutsch"),
    GREEK("el", "Ελληνικά"),
    SPANISH("es", "Español"),
    ESTONIAN("et", "Eesti"),
    PERSIAN("fa", "فارسی"),
    FINNISH("fi", "Suomi"),
    FRENCH("fr", "Français"),
    /**
     * Android resource folders use the legacy "iw" code for Hebrew, so this is the only entry
     * whose androidResourceCode differs from its code.
     */
    HEBREW("he", "עברית", androidResourceCode = "iw"),
    HINDI("hi", "हिन्दी"),
    CROATIAN("hr", "Hrvatski"),
    HUNGARIAN("hu", "Magyar"),
    ARMENIAN("hy", "Հայերեն"),
    INDONESIAN("id", "Bahasa Indonesia"),
    ITALIAN("it", "Italiano"),
    JAPANESE("ja", "日本語"),
    GEORGIAN("ka", "ქართული"),
    KAZAKH("kk", "Қазақша"),
    KOREAN("ko", "한국어"),
    KYRGYZ("ky", "Кыргызча"),
    LITHUANIAN("lt", "Lietuvių"),
    LATVIAN("lv", "Latviešu"),
    MACEDONIAN("mk", "Македонски"),
    MONGOLIAN("mn", "Монгол"),
    MALAY("ms", "Bahasa Melayu"),
    DUTCH("nl", "Nederlands"),
    NORWEGIAN("no", "Norsk"),
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    PORTUGUESE_BRAZIL("pt-BR", "Português (Brasil)"),
    ROMANIAN("ro", "Română"),
    RUSSIAN("ru", "Русский"),
    SLOVAK("sk", "Slovenčina"),
    SLOVENIAN("sl", "Slovenščina"),
    SOMALI("so", "Soomaali"),
    SERBIAN("sr", "Српски"),
    SWEDISH("sv", "Svenska"),
    THAI("th", "ไทย"),
    TURKISH("tr", "Türkçe"),
    UKRAINIAN("uk", "Українська"),
    UZBEK("uz", "Oʻzbek"),
    VIETNAMESE("vi", "Tiếng Việt"),
    CHINESE("zh", "中文"),
    CHINESE_SIMPLIFIED("zh-CN", "简体中文"),
    CHINESE_TRADITIONAL("zh-TW", "繁體中文");

    /**
     * Only Arabic, Persian and Hebrew are treated as right-to-left.
     */
    fun isRtl(): Boolean {
        return this == ARABIC || this == PERSIAN || this == HEBREW
    }

    companion object {
        fun fromCode(code: String): SupportedLanguage? {
            val normalized = normalizeLanguageCode(code)
            // The match ignores case, so "PT-br" finds PORTUGUESE_BRAZIL; a code with no entry
            // returns null.
            return entries.find { it.code.equals(normalized, ignoreCase = true) }
        }

        fun fromDeviceLocale(): SupportedLanguage {
            val locale = Locale.getDefault()
            val normalized = normalizeLanguageCode(locale.language)
            val country = locale.country

            if (country.isNotEmpty()) {
                // For example, locale zh_TW gives "zh-TW", which matches CHINESE_TRADITIONAL.
                // Locale de_AT gives "de-AT", which matches nothing, so the language-only lookup
                // below returns GERMAN.
                val combinedCode = "$normalized-$country"
                fromCode(combinedCode)?.let { return it }
            }

            fromCode(normalized)?.let { return it }
            return ENGLISH
        }

        fun getDefault(): SupportedLanguage {
            return ENGLISH
        }

        /**
         * Rewrites "cnr", "iw" and "in" to the codes the entries use, and turns "pt_BR" into
         * "pt-BR". Any other input is returned unchanged apart from underscores.
         */
        private fun normalizeLanguageCode(code: String): String {
            if (code.equals("cnr", ignoreCase = true)) return "sr-ME"
            if (code.equals("iw", ignoreCase = true)) return "he"
            if (code.equals("in", ignoreCase = true)) return "id"
            return code.replace("_", "-")
        }
    }
}

package me.didit.sdk.core.utils

/**
 * Validates phone numbers based on country-specific length rules.
 */
object PhoneValidator {

    /**
     * Keys are calling codes without a leading "+"; values are the inclusive minimum and maximum
     * count of national-number digits. For example, "32" accepts 8 or 9 digits.
     */
    private val countryRules: Map<String, Pair<Int, Int>> = mapOf(
        "1" to (10 to 10),     // US/CA
        "7" to (10 to 10),     // RU
        "20" to (10 to 10),    // EG
        "27" to (9 to 9),      // ZA
        "30" to (10 to 10),    // GR
        "31" to (9 to 9),      // NL
        "32" to (8 to 9),      // BE
        "33" to (9 to 9),      // FR
        "34" to (9 to 9),      // ES
        "36" to (8 to 9),      // HU
        "39" to (9 to 11),     // IT
        "40" to (9 to 9),      // RO
        "41" to (9 to 9),      // CH
        "43" to (4 to 13),     // AT
        "44" to (10 to 10),    // GB
        "45" to (8 to 8),      // DK
        "46" to (7 to 13),     // SE
        "47" to (8 to 8),      // NO
        "48" to (9 to 9),      // PL
        "49" to (6 to 13),     // DE
        "51" to (9 to 9),      // PE
        "52" to (10 to 10),    // MX
        "53" to (8 to 8),      // CU
        "54" to (10 to 11),    // AR
        "55" to (10 to 11),    // BR
        "56" to (9 to 9),      // CL
        "57" to (10 to 10),    // CO
        "58" to (10 to 10),    // VE
        "60" to (9 to 10),     // MY
        "61" to (9 to 9),      // AU
        "62" to (9 to 12),     // ID
        "63" to (10 to 10),    // PH
        "64" to (8 to 10),     // NZ
        "65" to (8 to 8),      // SG
        "66" to (9 to 9),      // TH
        "81" to (10 to 10),    // JP
        "82" to (9 to 10),     // KR
        "84" to (9 to 10),     // VN
        "86" to (11 to 11),    // CN
        "90" to (10 to 10),    // TR
        "91" to (10 to 10),    // IN
        "92" to (10 to 10),    // PK
        "93" to (9 to 9),      // AF
        "94" to (9 to 9),      // LK
        "95" to (7 to 10),     // MM
        "98" to (10 to 10),    // IR
        "212" to (9 to 9),     // MA
        "213" to (9 to 9),     // DZ
        "216" to (8 to 8),     // TN
        "218" to (9 to 9),     // LY
        "220" to (7 to 7),     // GM
        "221" to (9 to 9),     // SN
        "223" to (8 to 8),     // ML
        "224" to (9 to 9),     // GN
        "225" to (10 to 10),   // CI
        "226" to (8 to 8),     // BF
        "227" to (8 to 8),     // NE
        "228" to (8 to 8),     // TG
        "229" to (8 to 8),     // BJ
        "230" to (7 to 8),     // MU
        "231" to (7 to 8),     // LR
        "232" to (8 to 8),     // SL
        "233" to (9 to 9),     // GH
        "234" to (10 to 10),   // NG
        "237" to (9 to 9),     // CM
        "238" to (7 to 7),     // CV
        "239" to (7 to 7),     // ST
        "240" to (9 to 9),     // GQ
        "241" to (7 to 7),     // GA
        "242" to (9 to 9),     // CG
        "243" to (9 to 9),     // CD
        "244" to (9 to 9),     // AO
        "245" to (7 to 7),     // GW
        "248" to (7 to 7),     // SC
        "249" to (9 to 9),     // SD
        "250" to (9 to 9),     // RW
        "251" to (9 to 9),     // ET
        "252" to (7 to 8),     // SO
        "253" to (6 to 6),     // DJ
        "254" to (9 to 9),     // KE
        "255" to (9 to 9),     // TZ
        "256" to (9 to 9),     // UG
        "257" to (8 to 8),     // BI
        "258" to (9 to 9),     // MZ
        "260" to (9 to 9),     // ZM
        "261" to (9 to 9),     // MG
        "263" to (9 to 9),     // ZW
        "265" to (7 to 9),     // MW
        "266" to (8 to 8),     // LS
        "267" to (7 to 8),     // BW
        "268" to (7 to 8),     // SZ
        "269" to (7 to 7),     // KM
        "351" to (9 to 9),     // PT
        "352" to (8 to 11),    // LU
        "353" to (9 to 9),     // IE
        "354" to (7 to 9),     // IS
        "355" to (8 to 9),     // AL
        "356" to (8 to 8),     // MT
        "357" to (8 to 8),     // CY
        "358" to (6 to 11),    // FI
        "359" to (8 to 9),     // BG
        "370" to (8 to 8),     // LT
        "371" to (8 to 8),     // LV
        "372" to (7 to 8),     // EE
        "373" to (8 to 8),     // MD
        "374" to (8 to 8),     // AM
        "375" to (9 to 10),    // BY
        "376" to (6 to 6),     // AD
        "380" to (9 to 9),     // UA
        "381" to (8 to 9),     // RS
        "382" to (8 to 8),     // ME
        "385" to (8 to 9),     // HR
        "386" to (8 to 8),     // SI
        "387" to (8 to 8),     // BA
        "389" to (8 to 8),     // MK
        "420" to (9 to 9),     // CZ
        "421" to (9 to 9),     // SK
        "501" to (7 to 7),     // BZ
        "502" to (8 to 8),     // GT
        "503" to (8 to 8),     // SV
        "504" to (8 to 8),     // HN
        "505" to (8 to 8),     // NI
        "506" to (8 to 8),     // CR
        "507" to (7 to 8),     // PA
        "509" to (8 to 8),     // HT
        "591" to (8 to 8),     // BO
        "592" to (7 to 7),     // GY
        "593" to (9 to 9),     // EC
        "595" to (9 to 9),     // PY
        "597" to (6 to 7),     // SR
        "598" to (8 to 8),     // UY
        "599" to (7 to 7),     // CW
        "852" to (8 to 8),     // HK
        "853" to (8 to 8),     // MO
        "855" to (8 to 9),     // KH
        "856" to (8 to 10),    // LA
        "880" to (10 to 10),   // BD
        "886" to (9 to 9),     // TW
        "960" to (7 to 7),     // MV
        "961" to (7 to 8),     // LB
        "962" to (8 to 9),     // JO
        "963" to (9 to 9),     // SY
        "964" to (10 to 10),   // IQ
        "965" to (8 to 8),     // KW
        "966" to (9 to 9),     // SA
        "967" to (9 to 9),     // YE
        "968" to (8 to 8),     // OM
        "970" to (9 to 9),     // PS
        "971" to (9 to 9),     // AE
        "972" to (9 to 9),     // IL
        "973" to (8 to 8),     // BH
        "974" to (8 to 8),     // QA
        "975" to (8 to 8),     // BT
        "976" to (8 to 8),     // MN
        "977" to (10 to 10),   // NP
        "992" to (9 to 9),     // TJ
        "993" to (8 to 8),     // TM
        "994" to (9 to 9),     // AZ
        "995" to (9 to 9),     // GE
        "996" to (9 to 9),     // KG
        "998" to (9 to 9)      // UZ
    )

    /**
     * Inclusive digit-count range for any calling code missing from countryRules.
     */
    private val defaultRange = 6 to 12

    /**
     * Validates a phone number string against country-specific rules.
     * @param phoneNumber National number; non-digit characters are ignored
     * @param callingCode ITU-T calling code
     */
    fun validate(phoneNumber: String, callingCode: String): Boolean {
        // Separators are dropped, so "(555) 123-4567" counts as 10 digits. isDigit also accepts
        // non-ASCII decimal digits, and a leading trunk zero still counts toward the length.
        val digits = phoneNumber.filter { it.isDigit() }
        // The lookup is an exact string match, so "+44" or " 44" is not found and gets the 6..12
        // default instead of 10..10.
        val (min, max) = countryRules[callingCode] ?: defaultRange
        // Empty or digit-free input gives length 0, which no range admits because every minimum is
        // at least 4.
        return digits.length in min..max
    }

    /**
     * Formats the full E.164 number for API: +calling + digits
     */
    fun formatForAPI(phoneNumber: String, callingCode: String): String {
        // This uses the same digit filtering as validate, but nothing checks the length or the
        // callingCode here. For example, "(555) 123-4567" with "1" gives "+15551234567".
        val digits = phoneNumber.filter { it.isDigit() }
        return "+$callingCode$digits"
    }

    /**
     * Formats for display: (+calling) number as given
     */
    fun formatForDisplay(phoneNumber: String, callingCode: String): String {
        // The number is left exactly as entered, separators included, unlike the API form.
        return "(+$callingCode) $phoneNumber"
    }
}

/*
 * Names the identity documents accepted for verification and links each one to its text, its icon
 * and the string forms used to look it up. Each constant carries three strings: an English label,
 * a short code and an API string equal to the constant's name. The companion's lookup functions
 * turn an incoming string back into a constant. displayName() can swap the English label for a
 * country-specific string resource, but only when the caller also passes a Context. The two
 * resource getters map every constant to an R.string or R.drawable ID.
 */
package me.didit.sdk.models

import android.content.Context
import android.util.Log
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger

/**
 * Represents the type of document that can be used for verification
 */
enum class DocumentType(
    val displayName: String,
    val code: String,
    val apiString: String
) {
    /**
     * PASSPORT is the only constant for which requiresBackScan is false. Every other type reports
     * true, because that getter is just a comparison against PASSPORT.
     */
    PASSPORT(
        displayName = "Passport",
        code = "P",
        apiString = "PASSPORT"
    ),
    ID_CARD(
        displayName = "Identity Card",
        code = "ID",
        apiString = "ID_CARD"
    ),
    DRIVERS_LICENSE(
        displayName = "Driver's License",
        code = "DL",
        apiString = "DRIVERS_LICENSE"
    ),
    RESIDENCE_PERMIT(
        displayName = "Residence Permit",
        code = "RP",
        apiString = "RESIDENCE_PERMIT"
    ),
    HEALTH_INSURANCE_CARD(
        displayName = "Health Insurance Card",
        code = "HIC",
        apiString = "HEALTH_INSURANCE_CARD"
    ),
    TAX_CARD(
        displayName = "Tax Card",
        code = "TC",
        apiString = "TAX_CARD"
    ),
    /**
     * Any constant added after this one needs a branch in getStringResId and getIconResId, since
     * both are exhaustive when expressions and will not compile without it. Its short code and
     * label should also differ from the existing ones, because the lookups return the first match
     * in declaration order.
     */
    SOCIAL_SECURITY_CARD(
        displayName = "Social Security Card",
        code = "SSC",
        apiString = "SOCIAL_SECURITY_CARD"
    );

    /**
     * Whether this document type requires back scan.
     * Every type except passport does.
     */
    val requiresBackScan: Boolean
        get() = this != PASSPORT

    /**
     * Get the display name for a specific country.
     * Uses country-specific override resources when available and a context is given.
     */
    fun displayName(countryCode: String? = null, context: Context? = null): String {
        // A null or empty country code returns the English label straight away, without a lookup.
        // In that case the context is never needed.
        if (countryCode.isNullOrEmpty()) return displayName
        // The key joins the upper-cased country code and the enum name with an underscore. For
        // example, "bra" with DRIVERS_LICENSE gives "BRA_DRIVERS_LICENSE". The map holds only
        // alpha-3 prefixes, so an alpha-2 code such as "BR" finds nothing and falls back to the
        // English label.
        val key = "${countryCode.uppercase()}_${name}"
        val resId = countryOverrides[key]
        // Both an override entry and a context are required here. If an override exists but no
        // context is passed, the English label is still returned, because the resource cannot be
        // resolved without a Context.
        return if (resId != null && context != null) {
            context.getString(resId)
        } else {
            displayName
        }
    }

    /** Get the localized string resource ID for this document type */
    fun getStringResId(): Int = when (this) {
        // The localized resource returned here ignores the country overrides. Country-specific
        // wording is only available through displayName().
        PASSPORT -> R.string.document_type_passport
        ID_CARD -> R.string.document_type_id_card
        DRIVERS_LICENSE -> R.string.document_type_drivers_license
        RESIDENCE_PERMIT -> R.string.document_type_residence_permit
        HEALTH_INSURANCE_CARD -> R.string.document_type_health_insurance_card
        TAX_CARD -> R.string.document_type_tax_card
        SOCIAL_SECURITY_CARD -> R.string.document_type_social_security_card
    }

    /** Get the icon resource ID for this document type */
    fun getIconResId(): Int = when (this) {
        // SOCIAL_SECURITY_CARD is the only constant that shares a drawable with another type, so
        // code that tells types apart by icon ID cannot distinguish it from TAX_CARD.
        PASSPORT -> R.drawable.ic_document_passport
        ID_CARD -> R.drawable.ic_document_id_card
        DRIVERS_LICENSE -> R.drawable.ic_document_driving_license
        RESIDENCE_PERMIT -> R.drawable.ic_document_residence_permit
        HEALTH_INSURANCE_CARD -> R.drawable.ic_document_health_insurance
        TAX_CARD -> R.drawable.ic_document_tax_card
        SOCIAL_SECURITY_CARD -> R.drawable.ic_document_tax_card // Reuse tax card icon
    }

    /**
     * countryOverrides uses the "COUNTRY_TYPE" key format that displayName() builds. A new entry
     * must use an upper-case alpha-3 prefix and the exact enum constant name, or it will never be
     * found.
     */
    companion object {
        /** Country-specific name overrides: "COUNTRY_TYPE" -> string resource ID */
        private val countryOverrides: Map<String, Int> = mapOf(
            // ARE
            "ARE_ID_CARD" to R.string.document_type_are_id_card,
            "ARE_RESIDENCE_PERMIT" to R.string.document_type_are_residence_permit,
            // ARG
            "ARG_ID_CARD" to R.string.document_type_arg_id_card,
            // BLZ
            "BLZ_ID_CARD" to R.string.document_type_blz_id_card,
            // BOL
            "BOL_ID_CARD" to R.string.document_type_bol_id_card,
            "BOL_RESIDENCE_PERMIT" to R.string.document_type_bol_residence_permit,
            // BRA
            "BRA_DRIVERS_LICENSE" to R.string.document_type_bra_drivers_license,
            "BRA_ID_CARD" to R.string.document_type_bra_id_card,
            "BRA_RESIDENCE_PERMIT" to R.string.document_type_bra_residence_permit,
            // CHL
            "CHL_ID_CARD" to R.string.document_type_chl_id_card,
            "CHL_RESIDENCE_PERMIT" to R.string.document_type_chl_residence_permit,
            // COL
            "COL_ID_CARD" to R.string.document_type_col_id_card,
            "COL_RESIDENCE_PERMIT" to R.string.document_type_col_residence_permit,
            // CRI
            "CRI_ID_CARD" to R.string.document_type_cri_id_card,
            "CRI_RESIDENCE_PERMIT" to R.string.document_type_cri_residence_permit,
            // CUB
            "CUB_DRIVERS_LICENSE" to R.string.document_type_cub_drivers_license,
            "CUB_ID_CARD" to R.string.document_type_cub_id_card,
            "CUB_RESIDENCE_PERMIT" to R.string.document_type_cub_residence_permit,
            // DOM
            "DOM_ID_CARD" to R.string.document_type_dom_id_card,
            "DOM_RESIDENCE_PERMIT" to R.string.document_type_dom_residence_permit,
            // ECU
            "ECU_ID_CARD" to R.string.document_type_ecu_id_card,
            "ECU_RESIDENCE_PERMIT" to R.string.document_type_ecu_residence_permit,
            // ESP
            "ESP_ID_CARD" to R.string.document_type_esp_id_card,
            // GTM
            "GTM_ID_CARD" to R.string.document_type_gtm_id_card,
            "GTM_RESIDENCE_PERMIT" to R.string.document_type_gtm_residence_permit,
            // HND
            "HND_ID_CARD" to R.string.document_type_hnd_id_card,
            "HND_RESIDENCE_PERMIT" to R.string.document_type_hnd_residence_permit,
            // HTI
            "HTI_ID_CARD" to R.string.document_type_hti_id_card,
            // IND
            "IND_ID_CARD" to R.string.document_type_ind_id_card,
            // IDN
            "IDN_ID_CARD" to R.string.document_type_idn_id_card,
            // ITA
            "ITA_ID_CARD" to R.string.document_type_ita_id_card,
            // MEX
            "MEX_DRIVERS_LICENSE" to R.string.document_type_mex_drivers_license,
            "MEX_ID_CARD" to R.string.document_type_mex_id_card,
            "MEX_RESIDENCE_PERMIT" to R.string.document_type_mex_residence_permit,
            // NIC
            "NIC_ID_CARD" to R.string.document_type_nic_id_card,
            "NIC_RESIDENCE_PERMIT" to R.string.document_type_nic_residence_permit,
            // PAN
            "PAN_ID_CARD" to R.string.document_type_pan_id_card,
            "PAN_RESIDENCE_PERMIT" to R.string.document_type_pan_residence_permit,
            // PER
            "PER_ID_CARD" to R.string.document_type_per_id_card,
            "PER_RESIDENCE_PERMIT" to R.string.document_type_per_residence_permit,
            // PHL
            "PHL_ID_CARD" to R.string.document_type_phl_id_card,
            // POL
            "POL_ID_CARD" to R.string.document_type_pol_id_card,
            // PRT
            "PRT_ID_CARD" to R.string.document_type_prt_id_card,
            // PRY
            "PRY_ID_CARD" to R.string.document_type_pry_id_card,
            "PRY_RESIDENCE_PERMIT" to R.string.document_type_pry_residence_permit,
            // RUS
            "RUS_ID_CARD" to R.string.document_type_rus_id_card,
            "RUS_PASSPORT" to R.string.document_type_rus_passport,
            // SGP
            "SGP_ID_CARD" to R.string.document_type_sgp_id_card,
            // SLV
            "SLV_ID_CARD" to R.string.document_type_slv_id_card,
            "SLV_RESIDENCE_PERMIT" to R.string.document_type_slv_residence_permit,
            // TUR
            "TUR_ID_CARD" to R.string.document_type_tur_id_card,
            // URY
            "URY_ID_CARD" to R.string.document_type_ury_id_card,
            // VEN
            "VEN_ID_CARD" to R.string.document_type_ven_id_card,
            "VEN_RESIDENCE_PERMIT" to R.string.document_type_ven_residence_permit,
            // VNM
            "VNM_ID_CARD" to R.string.document_type_vnm_id_card
        )

        /**
         * This tag is used only for the unknown-type warning in fromApiString.
         */
        private val TAG = "DiditSDK"

        /** Convert from display name, code or API string to DocumentType (case insensitive, warns on unknown) */
        fun fromApiString(value: String): DocumentType? {
            // Matching runs in a fixed order: label first, then short code, then API string, and
            // the first hit wins. For example, "passport" matches the label "Passport", "dl"
            // matches the code of DRIVERS_LICENSE, and "id_card" matches only the API string of
            // ID_CARD. All comparisons ignore case.
            val byDisplayName = entries.find { it.displayName.equals(value, ignoreCase = true) }
            if (byDisplayName != null) return byDisplayName

            // An input like "ID" matches no label, so it is resolved here as a short code to
            // ID_CARD. A new label that equals another constant's code would change this result,
            // because labels are checked first.
            val byCode = entries.find { it.code.equals(value, ignoreCase = true) }
            if (byCode != null) return byCode

            val byApiString = entries.find { it.apiString.equals(value, ignoreCase = true) }
            if (byApiString != null) return byApiString

            // The warning is written only when SdkLogger.isEnabled is true. Null is returned
            // either way, so callers must handle unknown types themselves.
            if (SdkLogger.isEnabled) {
                Log.w(TAG, "Unknown document type: $value")
            }
            return null
        }

        /** Convert from code to DocumentType */
        fun fromCode(code: String): DocumentType? =
            entries.find { it.code.equals(code, ignoreCase = true) }

        /**
         * Convert from API string to DocumentType (strict matching, case insensitive)
         * Returns null without warning if not found
         */
        fun fromApiStringStrict(apiString: String): DocumentType? =
            entries.find { it.apiString.equals(apiString, ignoreCase = true) }
    }
}

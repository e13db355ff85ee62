/*
 * Enumerates verification features keyed by the string codes the flow receives. From each entry it
 * derives UI visibility, face and business grouping, a display mapping, a label and an icon name.
 * parseFeatures combines these: it turns raw codes into an ordered, de-duplicated list of visible
 * display features. Along the way it maps internal aliases onto their display entries and drops
 * face match when liveness or age estimation is requested.
 */
package me.didit.sdk.ui.flow

/**
 * Represents the verification features available in the Didit SDK.
 */
enum class FeatureType(val value: String) {
    /**
     * The code for ID verification is OCR, not the entry name. fromValue matches on value, so
     * lookups must use this string.
     */
    ID_VERIFICATION("OCR"),
    NFC("NFC"),
    LIVENESS("LIVENESS"),
    PHONE_VERIFICATION("PHONE_VERIFICATION"),
    EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    DOCUMENT_AI("DOCUMENT_AI"),
    QUESTIONNAIRE("QUESTIONNAIRE"),
    FACE_MATCH("FACE_MATCH"),
    AGE_ESTIMATION("AGE_ESTIMATION"),
    DATABASE_VALIDATION("DATABASE_VALIDATION"),
    AML("AML"),
    IP_ANALYSIS("IP_ANALYSIS"),
    BUSINESS_VERIFICATION("BUSINESS_VERIFICATION"),
    KYB_REGISTRY("KYB_REGISTRY"),
    KYB_COMPANY_AML("KYB_COMPANY_AML"),
    KYB_DOCUMENTS("KYB_DOCUMENTS"),
    KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),
    // Internal features, mapped to display features
    FACE("FACE"),
    PHONE("PHONE"),
    EMAIL("EMAIL");
    
    /**
     * Whether this feature is visible in the UI flow.
     */
    val isUIVisible: Boolean
        get() = when (this) {
            // This when lists every entry and has no else branch. Adding an entry therefore fails
            // to compile until it is placed here, in label and in iconName.
            ID_VERIFICATION, NFC, LIVENESS, AGE_ESTIMATION, FACE_MATCH,
            PHONE_VERIFICATION, EMAIL_VERIFICATION, PROOF_OF_ADDRESS,
            DOCUMENT_AI, QUESTIONNAIRE, BUSINESS_VERIFICATION,
            KYB_REGISTRY, KYB_DOCUMENTS, KYB_KEY_PEOPLE -> true
            
            // FACE, PHONE, EMAIL and KYB_COMPANY_AML are hidden themselves, but displayFeature
            // maps them to visible entries. parseFeatures checks visibility only after that
            // mapping.
            DATABASE_VALIDATION, AML, IP_ANALYSIS, FACE, PHONE, EMAIL, KYB_COMPANY_AML -> false
        }
    
    /**
     * Whether this is a face-related feature.
     */
    val isFaceRelated: Boolean
        get() = when (this) {
            LIVENESS, AGE_ESTIMATION, FACE_MATCH, FACE -> true
            else -> false
        }
    
    /**
     * Whether this is a business-related feature.
     */
    val isKybRelated: Boolean
        get() = when (this) {
            BUSINESS_VERIFICATION, KYB_REGISTRY, KYB_COMPANY_AML, KYB_DOCUMENTS, KYB_KEY_PEOPLE -> true
            else -> false
        }
    
    /**
     * Map internal features to display features.
     */
    val displayFeature: FeatureType
        get() = when (this) {
            FACE -> LIVENESS
            PHONE -> PHONE_VERIFICATION
            EMAIL -> EMAIL_VERIFICATION
            // KYB_COMPANY_AML folds into KYB_REGISTRY, so both appear as a single Company Data
            // step.
            KYB_COMPANY_AML -> KYB_REGISTRY
            else -> this
        }
    
    /**
     * Human-readable label for this feature.
     */
    val label: String
        get() = when (this) {
            ID_VERIFICATION -> "ID Verification"
            NFC -> "NFC Verification"
            LIVENESS, FACE -> "Face Verification"
            AGE_ESTIMATION -> "Age Estimation"
            FACE_MATCH -> "Face Match"
            PHONE_VERIFICATION, PHONE -> "Phone Verification"
            EMAIL_VERIFICATION, EMAIL -> "Email Verification"
            PROOF_OF_ADDRESS -> "Proof of Address"
            DOCUMENT_AI -> "Documents"
            QUESTIONNAIRE -> "Questionnaire"
            BUSINESS_VERIFICATION -> "Business Verification"
            KYB_REGISTRY, KYB_COMPANY_AML -> "Company Data"
            KYB_DOCUMENTS -> "Company Documents"
            KYB_KEY_PEOPLE -> "Associated Parties"
            // The hidden checks have no friendly label and fall back to their raw code.
            DATABASE_VALIDATION, AML, IP_ANALYSIS -> value
        }
    
    /**
     * Material icon name for this feature.
     */
    val iconName: String
        get() = when (this) {
            ID_VERIFICATION -> "badge"
            NFC -> "contactless"
            LIVENESS, FACE -> "face"
            AGE_ESTIMATION -> "calendar_today"
            FACE_MATCH -> "how_to_reg"
            PHONE_VERIFICATION, PHONE -> "phone"
            EMAIL_VERIFICATION, EMAIL -> "email"
            PROOF_OF_ADDRESS -> "home"
            DOCUMENT_AI -> "description"
            QUESTIONNAIRE -> "assignment"
            BUSINESS_VERIFICATION -> "business"
            KYB_REGISTRY, KYB_COMPANY_AML -> "business"
            KYB_DOCUMENTS -> "description"
            KYB_KEY_PEOPLE -> "people"
            DATABASE_VALIDATION, AML, IP_ANALYSIS -> "dns"
        }
    
    companion object {
        /**
         * Parse a feature string to FeatureType.
         */
        fun fromValue(value: String): FeatureType? {
            // Matching is exact and case-sensitive, and an unknown code returns null.
            return entries.find { it.value == value }
        }
        
        /**
         * Parse a list of feature strings into unique, UI-visible display features.
         */
        fun parseFeatures(featureStrings: List<String>): List<FeatureType> {
            val seen = mutableSetOf<String>()
            val result = mutableListOf<FeatureType>()
            
            // This check runs on the raw strings, so a FACE code does not count even though it
            // maps to LIVENESS. Only the literal LIVENESS or AGE_ESTIMATION codes suppress
            // FACE_MATCH.
            val hasFaceFeature = featureStrings.any { 
                it == LIVENESS.value || it == AGE_ESTIMATION.value 
            }
            
            for (str in featureStrings) {
                // Unknown codes are skipped silently.
                val feature = fromValue(str) ?: continue
                val display = feature.displayFeature
                
                if (!display.isUIVisible) continue
                // Face match is dropped whenever liveness or age estimation appears anywhere in
                // the input, regardless of order.
                if (display == FACE_MATCH && hasFaceFeature) continue
                // De-duplication keys on the display value, so aliases collapse onto their
                // targets. For example, ["FACE", "FACE_MATCH", "LIVENESS", "PHONE"] yields
                // [LIVENESS, PHONE_VERIFICATION]. FACE becomes LIVENESS, FACE_MATCH is suppressed,
                // the second LIVENESS is already seen, and PHONE maps to PHONE_VERIFICATION.
                if (display.value in seen) continue
                
                seen.add(display.value)
                result.add(display)
            }
            
            // The result keeps the order in which each display feature first appeared in the
            // input.
            return result
        }
    }
}

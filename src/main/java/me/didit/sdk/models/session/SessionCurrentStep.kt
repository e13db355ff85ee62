/*
 * Names the verification steps a session can be on, each carrying a wire string equal to its own
 * name. Gson maps JSON through the SerializedName tags, while from() maps a free string
 * case-insensitively and falls back to UNKNOWN. The flag getters group steps into categories that
 * can overlap, so a step may belong to more than one.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * value repeats each SerializedName, so from() and Gson accept the same spellings.
 */
enum class SessionCurrentStep(val value: String) {
    @SerializedName("OCR") OCR("OCR"),
    @SerializedName("OCR_BACK") OCR_BACK("OCR_BACK"),
    @SerializedName("NFC") NFC("NFC"),
    @SerializedName("FACE") FACE("FACE"),
    @SerializedName("LIVENESS") LIVENESS("LIVENESS"),
    @SerializedName("AGE_ESTIMATION") AGE_ESTIMATION("AGE_ESTIMATION"),
    @SerializedName("FACE_MATCH") FACE_MATCH("FACE_MATCH"),
    @SerializedName("PHONE_VERIFICATION") PHONE_VERIFICATION("PHONE_VERIFICATION"),
    @SerializedName("PHONE") PHONE("PHONE"),
    @SerializedName("EMAIL_VERIFICATION") EMAIL_VERIFICATION("EMAIL_VERIFICATION"),
    @SerializedName("EMAIL") EMAIL("EMAIL"),
    @SerializedName("PROOF_OF_ADDRESS") PROOF_OF_ADDRESS("PROOF_OF_ADDRESS"),
    @SerializedName("DOCUMENT_AI") DOCUMENT_AI("DOCUMENT_AI"),
    @SerializedName("QUESTIONNAIRE") QUESTIONNAIRE("QUESTIONNAIRE"),
    @SerializedName("FINISHED") FINISHED("FINISHED"),
    @SerializedName("UNKNOWN") UNKNOWN("UNKNOWN"),
    // KYB
    @SerializedName("KYB_REGISTRY") KYB_REGISTRY("KYB_REGISTRY"),
    @SerializedName("KYB_COMPANY_AML") KYB_COMPANY_AML("KYB_COMPANY_AML"),
    @SerializedName("KYB_DOCUMENTS") KYB_DOCUMENTS("KYB_DOCUMENTS"),
    @SerializedName("KYB_KEY_PEOPLE") KYB_KEY_PEOPLE("KYB_KEY_PEOPLE"),
    // Backend-only
    @SerializedName("AML") AML("AML"),
    @SerializedName("DATABASE_VALIDATION") DATABASE_VALIDATION("DATABASE_VALIDATION"),
    @SerializedName("IP_ANALYSIS") IP_ANALYSIS("IP_ANALYSIS");

    /**
     * KYB_COMPANY_AML counts here and also in isKybStep, so the two groups overlap.
     */
    val isBackendOnly: Boolean
        get() = this == AML ||
            this == DATABASE_VALIDATION ||
            this == IP_ANALYSIS ||
            this == KYB_COMPANY_AML

    /**
     * Every step in isFaceFamilyProcessing is also a face step, but FACE and LIVENESS are face
     * steps only.
     */
    val isFaceStep: Boolean
        get() = this == FACE ||
            this == LIVENESS ||
            this == AGE_ESTIMATION ||
            this == FACE_MATCH

    /** True for FACE_MATCH and AGE_ESTIMATION. */
    val isFaceFamilyProcessing: Boolean
        get() = this == FACE_MATCH || this == AGE_ESTIMATION

    val isKybStep: Boolean
        get() = this == KYB_REGISTRY ||
            this == KYB_COMPANY_AML ||
            this == KYB_DOCUMENTS ||
            this == KYB_KEY_PEOPLE

    companion object {
        /**
         * Case is ignored, so "ocr_back" gives OCR_BACK; a string matching no entry gives UNKNOWN
         * instead of throwing.
         */
        fun from(value: String): SessionCurrentStep {
            return entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
                ?: UNKNOWN
        }
    }
}

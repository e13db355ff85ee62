/*
 * Turns one country's raw per-document settings into domain details and reports which document
 * types are enabled. from passes each raw slot through DocumentDetails.from. enabledDocumentTypes
 * takes the order from DocumentTypeOrder for the given country code and keeps only the types that
 * isEnabled accepts. Absent or disabled types are dropped, and the remaining types keep that
 * order.
 */
package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/** Per-document-type details for one country. */
data class CountryDocuments(
    val passport: DocumentDetails?,
    val driversLicense: DocumentDetails?,
    val idCard: DocumentDetails?,
    val residencePermit: DocumentDetails?,
    val healthInsuranceCard: DocumentDetails?,
    val taxCard: DocumentDetails?,
    val socialSecurityCard: DocumentDetails?
) {
    /**
     * Enabled document types from this config, in the order given by
     * [DocumentTypeOrder] for the optional country code.
     */
    fun enabledDocumentTypes(countryCode: String? = null): List<DocumentType> =
        DocumentTypeOrder.forCountry(countryCode).filter { isEnabled(it) }

    /**
     * A null slot counts as disabled, because passport?.enabled gives null and null == true is
     * false. The when must cover every DocumentType, so adding an enum value forces a new branch
     * here.
     */
    fun isEnabled(type: DocumentType): Boolean = when (type) {
        DocumentType.PASSPORT -> passport?.enabled == true
        DocumentType.DRIVERS_LICENSE -> driversLicense?.enabled == true
        DocumentType.ID_CARD -> idCard?.enabled == true
        DocumentType.RESIDENCE_PERMIT -> residencePermit?.enabled == true
        DocumentType.HEALTH_INSURANCE_CARD -> healthInsuranceCard?.enabled == true
        DocumentType.TAX_CARD -> taxCard?.enabled == true
        DocumentType.SOCIAL_SECURITY_CARD -> socialSecurityCard?.enabled == true
    }

    /**
     * Unlike isEnabled, this returns a slot even when it is disabled. It returns null only when
     * that slot itself is null.
     */
    fun details(type: DocumentType): DocumentDetails? = when (type) {
        DocumentType.PASSPORT -> passport
        DocumentType.DRIVERS_LICENSE -> driversLicense
        DocumentType.ID_CARD -> idCard
        DocumentType.RESIDENCE_PERMIT -> residencePermit
        DocumentType.HEALTH_INSURANCE_CARD -> healthInsuranceCard
        DocumentType.TAX_CARD -> taxCard
        DocumentType.SOCIAL_SECURITY_CARD -> socialSecurityCard
    }

    companion object {
        /**
         * Copies field for field, passing each raw slot, possibly null, through
         * DocumentDetails.from.
         */
        fun from(raw: CountryDocumentsRaw) = CountryDocuments(
            passport = DocumentDetails.from(raw.passport),
            driversLicense = DocumentDetails.from(raw.driversLicense),
            idCard = DocumentDetails.from(raw.idCard),
            residencePermit = DocumentDetails.from(raw.residencePermit),
            healthInsuranceCard = DocumentDetails.from(raw.healthInsuranceCard),
            taxCard = DocumentDetails.from(raw.taxCard),
            socialSecurityCard = DocumentDetails.from(raw.socialSecurityCard)
        )
    }
}

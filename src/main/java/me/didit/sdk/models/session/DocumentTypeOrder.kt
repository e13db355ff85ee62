package me.didit.sdk.models.session

import me.didit.sdk.models.DocumentType

/**
 * Canonical document-type ordering. Countries with an override (Australia,
 * New Zealand) put the driver's license first; everywhere else uses the
 * default order.
 */
internal object DocumentTypeOrder {

    private val defaultOrder = listOf(
        DocumentType.ID_CARD,
        DocumentType.PASSPORT,
        DocumentType.DRIVERS_LICENSE,
        DocumentType.RESIDENCE_PERMIT,
        DocumentType.HEALTH_INSURANCE_CARD,
        DocumentType.TAX_CARD,
        DocumentType.SOCIAL_SECURITY_CARD,
    )

    /**
     * Override types come first, then the remaining default types in default order. For example,
     * AUS continues after ID card with residence permit, health insurance, tax and social security
     * cards.
     */
    private val countryOverrides: Map<String, List<DocumentType>> = mapOf(
        "AUS" to listOf(
            DocumentType.DRIVERS_LICENSE,
            DocumentType.PASSPORT,
            DocumentType.ID_CARD,
        ),
        "NZL" to listOf(
            DocumentType.DRIVERS_LICENSE,
            DocumentType.PASSPORT,
            DocumentType.ID_CARD,
        ),
    )

    /**
     * Returns the preferred document-type order for [countryCode].
     *
     * @param countryCode ISO 3166-1 alpha-3 code.
     */
    fun forCountry(countryCode: String?): List<DocumentType> {
        // Upper-cased so "aus" matches. A null code, or one without an override, gets the default
        // order.
        val override = countryCode?.uppercase()?.let { countryOverrides[it] }
            ?: return defaultOrder

        // Append the default-order types not listed in the override.
        return override + defaultOrder.filterNot { it in override }
    }
}

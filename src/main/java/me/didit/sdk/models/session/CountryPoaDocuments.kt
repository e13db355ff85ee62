/*
 * Holds one country's proof-of-address settings, built from the raw wire form by from(), and
 * answers whether each POADocumentType is enabled and how old its document may be by routing the
 * type to its matching field.
 */
package me.didit.sdk.models.session

data class CountryPoaDocuments(
    val utilityBill: PoaDocumentDetails?,
    val bankStatement: PoaDocumentDetails?,
    val governmentDocument: PoaDocumentDetails?,
    val otherPoaDocument: PoaDocumentDetails?,
    val subtypesConfig: Map<String, PoaSubtypeConfig>,
) {
    /** Document types enabled for this country. */
    fun enabledDocumentTypes(): List<POADocumentType> =
        POADocumentType.entries.filter { isEnabled(it) }

    /**
     * Null details, or an enabled value other than true, count as disabled.
     */
    fun isEnabled(type: POADocumentType): Boolean = details(type)?.enabled == true

    fun ageMonths(type: POADocumentType): Int? = details(type)?.ageMonths

    /**
     * The when has no else branch and must cover every enum entry, so adding a POADocumentType
     * requires a mapping here.
     */
    private fun details(type: POADocumentType): PoaDocumentDetails? = when (type) {
        POADocumentType.UTILITY_BILL -> utilityBill
        POADocumentType.BANK_STATEMENT -> bankStatement
        POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> governmentDocument
        POADocumentType.OTHER_POA_DOCUMENT -> otherPoaDocument
    }

    internal companion object {
        /**
         * A missing subtypes map becomes empty, so subtypesConfig is never null.
         */
        fun from(raw: CountryPoaDocumentsRaw): CountryPoaDocuments = CountryPoaDocuments(
            utilityBill = PoaDocumentDetails.from(raw.utilityBill),
            bankStatement = PoaDocumentDetails.from(raw.bankStatement),
            governmentDocument = PoaDocumentDetails.from(raw.governmentDocument),
            otherPoaDocument = PoaDocumentDetails.from(raw.otherPoaDocument),
            subtypesConfig = raw.documentSubtypesConfig.orEmpty().mapValues { (_, v) ->
                PoaSubtypeConfig(enabled = v.enabled, maxAgeMonths = v.maxAgeMonths)
            },
        )
    }
}

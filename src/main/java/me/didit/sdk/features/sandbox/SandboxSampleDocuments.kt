/*
 * Chooses which bundled sample documents a sandbox screen offers. availableSamples narrows the
 * fixed sample list by the workflow's allowed documents and any expected types, then returns only
 * the exact selected match for the back side, or puts that match first and caps the row for the
 * front side.
 */
package me.didit.sdk.features.sandbox

import me.didit.sdk.R
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.DocumentsAllowed

/**
 * Sandbox sample documents, filtered to only those enabled by the current
 * workflow.
 */
internal object SandboxSampleDocuments {

    /**
     * ID_SAMPLES holds three entries, so this cap drops none of them today.
     */
    private const val MAX_SAMPLES_PER_ROW = 3

    val ID_SAMPLES = listOf(
        SandboxSampleDocument(
            slug = "spain-id-card-2021",
            country = "ESP",
            documentType = DocumentType.ID_CARD,
            frontRes = R.drawable.sandbox_sample_spain_id_card_2021,
            backRes = R.drawable.sandbox_sample_spain_id_card_2021_back,
        ),
        SandboxSampleDocument(
            slug = "argentina-passport-2009",
            country = "ARG",
            documentType = DocumentType.PASSPORT,
            frontRes = R.drawable.sandbox_sample_argentina_passport_2009,
        ),
        SandboxSampleDocument(
            slug = "poland-driving-license-2019",
            country = "POL",
            documentType = DocumentType.DRIVERS_LICENSE,
            frontRes = R.drawable.sandbox_sample_poland_driving_license_2019,
            backRes = R.drawable.sandbox_sample_poland_driving_license_2019_back,
        ),
    )

    fun availableSamples(
        documentsAllowed: DocumentsAllowed?,
        expectedDocumentTypes: List<DocumentType>?,
        selectedCountryCode: String?,
        selectedDocumentType: DocumentType?,
        isBackSide: Boolean,
    ): List<SandboxSampleDocument> {
        // Without allowed-document data, no samples are offered.
        val allowed = documentsAllowed ?: return emptyList()

        // A null expectedDocumentTypes means no type restriction, while an empty list excludes
        // every sample.
        val enabledSamples = ID_SAMPLES.filter { sample ->
            allowed.isDocumentEnabled(sample.documentType, sample.country) &&
                (expectedDocumentTypes == null || sample.documentType in expectedDocumentTypes)
        }

        if (isBackSide) {
            // The selection is uppercased before comparison, so "esp" with ID_CARD still matches
            // the Spain sample.
            return enabledSamples.filter { sample ->
                sample.country == selectedCountryCode?.uppercase() &&
                    sample.documentType == selectedDocumentType
            }
        }

        // sortedBy is stable: the matching sample gets key 0 and moves first, and the rest keep
        // list order.
        return enabledSamples
            .sortedBy { sample ->
                if (
                    sample.country == selectedCountryCode?.uppercase() &&
                    sample.documentType == selectedDocumentType
                ) 0 else 1
            }
            .take(MAX_SAMPLES_PER_ROW)
    }
}

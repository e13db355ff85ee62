/*
 * Reports a chosen document type to the coordinator, together with a fixed country code.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.models.DocumentType

private class DocumentTypeSelectedAction(
    private val coordinator: DocumentCoordinator,
    private val countryCode: String,
) : (DocumentType) -> Unit {
    override fun invoke(documentType: DocumentType) {
        coordinator.didSelectDocument(documentType, countryCode = countryCode)
    }
}

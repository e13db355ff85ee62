/*
 * A no-argument callback bound to one document type; calling it writes that type into the shared
 * selected-document state and replaces any earlier choice.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.session.POADocumentType

/** Selects the document type. */
private class SelectDocumentType(
    private val docType: POADocumentType,
    private val selectedDocument: MutableState<POADocumentType?>,
) : () -> Unit {
    override fun invoke() {
        selectedDocument.value = docType
    }
}

/*
 * Stores the document type passed in as the current selection in shared Compose state, replacing
 * any earlier choice.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.DocumentType

private class SelectDocumentAction(
    private val selectedDocument: MutableState<DocumentType?>,
) : (DocumentType) -> Unit {
    override fun invoke(it: DocumentType) {
        selectedDocument.value = it
    }
}

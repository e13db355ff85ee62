package me.didit.sdk.features.poa.ui

import androidx.compose.ui.text.AnnotatedString

/** Calls [onSeeAcceptedDocuments] when the tapped offset carries a string annotation with the link tag. */
private class ValidityNoteLinkClickHandler(
    private val annotatedText: AnnotatedString,
    private val linkTag: String,
    private val onSeeAcceptedDocuments: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // A zero-width range at the tap offset matches only annotations spanning that position;
        // other taps are ignored.
        if (annotatedText.getStringAnnotations(linkTag, offset, offset).isNotEmpty()) {
            onSeeAcceptedDocuments()
        }
    }
}

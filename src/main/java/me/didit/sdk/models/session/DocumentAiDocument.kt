/*
 * Turns Gson-parsed DocumentAiDocumentRaw values into DocumentAiDocument values. A missing
 * description becomes an empty string, and missing fields or file types become empty lists. Each
 * raw field is mapped through DocumentAiField.from.
 */
package me.didit.sdk.models.session

/** A Document AI document with its fields and allowed file types. */
data class DocumentAiDocument(
    val documentKey: String,
    val title: String,
    val description: String,
    val fields: List<DocumentAiField>,
    val allowedFileTypes: List<String>,
) {
    companion object {
        fun from(raw: DocumentAiDocumentRaw): DocumentAiDocument =
            DocumentAiDocument(
                documentKey = raw.documentKey,
                title = raw.title,
                description = raw.description.orEmpty(),
                fields = raw.fields.orEmpty().map { DocumentAiField.from(it) },
                allowedFileTypes = raw.allowedFileTypes.orEmpty(),
            )

        /**
         * Keeps the input order, and an empty list gives an empty list.
         */
        fun from(raws: List<DocumentAiDocumentRaw>): List<DocumentAiDocument> =
            raws.map(::from)
    }
}

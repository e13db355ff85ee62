/*
 * Copies a DocumentAiFieldRaw into a DocumentAiField field by field. DocumentAiDocument.from calls
 * it for each raw field.
 */
package me.didit.sdk.models.session

data class DocumentAiField(
    val key: String,
    val name: String,
    val type: String,
    val required: Boolean,
) {
    companion object {
        fun from(raw: DocumentAiFieldRaw): DocumentAiField = DocumentAiField(
            key = raw.key,
            name = raw.name,
            type = raw.type,
            required = raw.required,
        )
    }
}

/*
 * Maps a DocumentAiField to its name, which matches the shape of joinToString's transform
 * parameter.
 */
package me.didit.sdk.features.documentai.ui

import me.didit.sdk.models.session.DocumentAiField

internal object DocumentAiFieldNameTransform : (DocumentAiField) -> CharSequence {
    override fun invoke(field: DocumentAiField): CharSequence = field.name
}

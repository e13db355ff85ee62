/*
 * Names the two sides of a document to upload; each label is a localized heading read through a
 * composable getter.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

enum class DocumentSide {
    FRONT,
    BACK;

    val label: String
        @Composable
        get() = when (this) {
            FRONT -> stringResource(R.string.upload_front_of_document)
            BACK -> stringResource(R.string.upload_back_of_document)
        }
}

/*
 * Names the two sides of a document being photographed. Each side maps to its title and
 * instruction string resources and to the side value used by the status sheet.
 */
package me.didit.sdk.features.document.ui

import androidx.annotation.StringRes

import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentSide

enum class DocumentCaptureSide {
    FRONT,
    BACK;

    @get:StringRes
    val titleResId: Int
        get() = when (this) {
            FRONT -> R.string.document_camera_front_title
            BACK -> R.string.document_camera_back_title
        }

    @get:StringRes
    val instructionResId: Int
        get() = when (this) {
            FRONT -> R.string.document_camera_front_instruction
            BACK -> R.string.document_camera_back_instruction
        }

    /**
     * Maps name for name to DocumentSide. Because the when is an exhaustive expression over the
     * enum, adding a side without a mapping fails to compile.
     */
    val statusSheetSide: DocumentSide
        get() = when (this) {
            FRONT -> DocumentSide.FRONT
            BACK -> DocumentSide.BACK
        }
}

/*
 * Maps each document side, front or back, to the string resources for its upload title and its
 * take-photo prompt.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.R

enum class DocumentUploadSide {
    FRONT,
    BACK,
    ;

    val titleResId: Int
        get() = when (this) {
            FRONT -> R.string.document_upload_front_title
            BACK -> R.string.document_upload_back_title
        }

    val takePhotoResId: Int
        get() = when (this) {
            FRONT -> R.string.document_take_photo_front
            BACK -> R.string.document_take_photo_back
        }
}

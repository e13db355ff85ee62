/*
 * Enumerates UI components a session event can name, each paired with a fixed string.
 */
package me.didit.sdk.models

/**
 * Value strings are PascalCase, unlike the constant names, so use value, not name, for that text.
 */
enum class SessionEventComponent(val value: String) {
    PRIMARY_BUTTON("PrimaryButton"),
    SECONDARY_BUTTON("SecondaryButton"),
    DOCUMENT_SELECTOR("DocumentSelector"),
    DOCUMENT_UPLOAD_INPUT("DocumentUploadInput"),
    DOCUMENT_CAMERA("DocumentCamera"),
    INPUT_COUNTRY_SEARCH("InputCountrySearch"),
    SELECT_CODE_METHOD("SelectCodeMethod"),
    TAKE_PHOTO_BUTTON("TakePhotoButton"),
    FACE_CAMERA("FaceCamera"),
    BACK_BUTTON("BackButton"),
    POA_UPLOAD_INPUT("PoaUploadInput"),
    NFC_READER("NFCReader")
}

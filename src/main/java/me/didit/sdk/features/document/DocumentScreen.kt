package me.didit.sdk.features.document

/**
 * Screens in the document verification flow
 */
enum class DocumentScreen {
    /** Document type and country selection */
    SELECT,

    /** Scanning front of document with camera */
    FRONT_SCAN,

    /** Quality check for captured front document */
    FRONT_QUALITY_CHECK,

    /** Scanning back of document with camera */
    BACK_SCAN,

    /** Quality check for captured back document */
    BACK_QUALITY_CHECK,

    /** Upload front image from gallery */
    UPLOAD_FRONT,

    /** Upload back image from gallery */
    UPLOAD_BACK,
}

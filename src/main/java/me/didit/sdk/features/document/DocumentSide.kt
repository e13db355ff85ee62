package me.didit.sdk.features.document

/**
 * Document side for image selection
 */
enum class DocumentSide {
    /**
     * Chooses which image, front or back, didSelectImage replaces.
     */
    FRONT,
    BACK,
}

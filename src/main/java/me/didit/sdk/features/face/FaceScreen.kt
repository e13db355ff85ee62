package me.didit.sdk.features.face

/** Navigation screen state for the face verification flow. */
enum class FaceScreen {
    /**
     * Declaration order sets ordinal values and the order of entries.
     */
    INTRO,
    CAPTURE,
}

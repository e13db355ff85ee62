package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Allowed capture methods for image steps.
 *
 * - [CAMERA_SCAN]: capture with the camera scanner.
 * - [UPLOAD]: upload an existing image.
 */
public enum class ImageCaptureMethod(public val value: String) {
    /**
     * Gson matches these serialized names exactly, whereas from() ignores case.
     */
    @SerializedName("CAMERA_SCAN") CAMERA_SCAN("CAMERA_SCAN"),
    @SerializedName("UPLOAD") UPLOAD("UPLOAD"),
    ;

    /**
     * fromList falls back to CAMERA_SCAN only for a null list. An empty or all-unrecognized list
     * yields an empty result.
     */
    public companion object {
        /**
         * For example, "upload" yields UPLOAD, and an unknown string yields null.
         */
        public fun from(value: String): ImageCaptureMethod? =
            entries.firstOrNull { it.value.equals(value, ignoreCase = true) }

        /**
         * Parse a list of capture method strings into [ImageCaptureMethod] values,
         * dropping unrecognized ones. Defaults to `[CAMERA_SCAN]` when the source is null.
         */
        public fun fromList(values: List<String>?): List<ImageCaptureMethod> =
            values?.mapNotNull { from(it) } ?: listOf(CAMERA_SCAN)
    }
}

package me.didit.sdk.core.utils

/**
 * Typed failure modes from [FrontCameraCapture]. Each value maps to a stable wire-format token.
 */
internal enum class FrontCaptureFailure(val wireValue: String) {
    /** Camera permission is missing. */
    NO_CAMERA_PERMISSION("no_camera_permission"),

    /** Camera service itself is unavailable. */
    CAMERA_SERVICE_UNAVAILABLE("camera_service_unavailable"),

    /** Device has no front camera. */
    NO_FRONT_CAMERA("no_front_camera"),

    /**
     * Enumerating cameras failed because one or more cameras' characteristics could not be read.
     * If every read succeeded and no front camera was found, [NO_FRONT_CAMERA] is reported instead.
     */
    CAMERA_ENUMERATION_FAILED("camera_enumeration_failed"),

    /** `onDisconnected` fired while opening the camera. */
    CAMERA_OPEN_DISCONNECTED("camera_open_disconnected"),

    /** Open failed with an `onError` callback from the camera HAL. */
    CAMERA_OPEN_ERROR("camera_open_error"),

    /** Open did not complete within [FrontCameraCapturePolicy.OPEN_TIMEOUT_MS]. */
    CAMERA_OPEN_TIMEOUT("camera_open_timeout"),

    /** `createSession` failed for non-timeout reasons. */
    SESSION_CONFIGURE_FAILED("session_configure_failed"),

    /**
     * Session configure did not complete within [FrontCameraCapturePolicy.SESSION_CONFIGURE_TIMEOUT_MS].
     */
    SESSION_CONFIGURE_TIMEOUT("session_configure_timeout"),

    /**
     * The chosen front lens does not list `ImageFormat.JPEG` in its stream configuration map.
     */
    NO_JPEG_OUTPUT_SIZE("no_jpeg_output_size"),

    /** `capture()` failed to dispatch. */
    CAPTURE_FAILED("capture_failed"),

    /**
     * The capture did not produce an `onImageAvailable` callback within
     * [FrontCameraCapturePolicy.CAPTURE_TIMEOUT_MS].
     */
    CAPTURE_TIMEOUT("capture_timeout"),

    /** No image was delivered for the capture. */
    NO_IMAGE_DELIVERED("no_image_delivered"),

    /** The captured image could not be decoded. */
    IMAGE_DECODE_FAILED("image_decode_failed"),

    /** A `CameraAccessException` was thrown. */
    CAMERA_ACCESS_EXCEPTION("camera_access_exception"),

    /** Any unexpected throwable that doesn't map to a more specific case. */
    UNEXPECTED_EXCEPTION("unexpected_exception"),
}

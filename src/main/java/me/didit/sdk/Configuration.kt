package me.didit.sdk

import me.didit.sdk.core.localization.SupportedLanguage

/**
 * Configuration options for the Didit SDK
 */
data class Configuration(
    /**
     * Language for the UI.
     */
    val languageLocale: SupportedLanguage? = null,

    /**
     * Custom font family to use in the SDK UI.
     */
    val fontFamily: String? = null,

    /**
     * Enable debug logging.
     */
    val loggingEnabled: Boolean = false,

    /**
     * Show close button in the verification UI.
     */
    val showCloseButton: Boolean = true,

    /**
     * Show confirmation dialog when user tries to exit verification.
     */
    val showExitConfirmation: Boolean = true,

    /**
     * Automatically close the verification UI upon completion.
     */
    val closeOnComplete: Boolean = false,

    /**
     * Default camera lens for document capture.
     */
    val defaultDocumentCamera: CameraLens = CameraLens.BACK,

    /**
     * Default camera lens for liveness verification.
     */
    val defaultLivenessCamera: CameraLens = CameraLens.FRONT,

    /**
     * Show camera switch button for document capture.
     */
    val showDocumentCameraSwitchButton: Boolean = true,

    /**
     * Show camera switch button for liveness verification.
     */
    val showLivenessCameraSwitchButton: Boolean = true,

    /**
     * Show language selector in the verification UI.
     */
    val showLanguageSelector: Boolean = false
) {
    /**
     * Shared presets are built once. Configuration is a data class whose properties are vals, so
     * variants come from copy(), for example DEBUG.copy(showCloseButton = false), and the presets
     * themselves cannot be reassigned. DEBUG differs from DEFAULT only in loggingEnabled.
     */
    companion object {
        /** Default configuration */
        val DEFAULT = Configuration()

        /** Debug configuration with logging enabled */
        val DEBUG = Configuration(loggingEnabled = true)
    }
}

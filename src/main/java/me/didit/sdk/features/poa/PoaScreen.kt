package me.didit.sdk.features.poa

/**
 * Navigation screens within the PoA module.
 */
enum class PoaScreen {
    /**
     * Entry screen; canGoBack never allows leaving it.
     */
    SELECT,
    UPLOAD,
}

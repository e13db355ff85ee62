package me.didit.sdk.ui

/**
 * Callback that does nothing.
 */
internal val noOpAction: () -> Unit = {}

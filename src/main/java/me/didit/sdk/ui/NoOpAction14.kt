package me.didit.sdk.ui

/**
 * Callback that does nothing.
 */
private val noOpAction: () -> Unit = {}

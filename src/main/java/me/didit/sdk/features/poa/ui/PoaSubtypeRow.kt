package me.didit.sdk.features.poa.ui

/**
 * A POA document subtype entry with its label, enabled state and validity.
 */
internal data class PoaSubtypeRow(
    val key: String,
    val label: String,
    val enabled: Boolean,
    val validity: String,
)

/*
 * Immutable favorites snapshot: the pair list, an in-progress flag and an optional error message.
 */
package com.brilelia.nativeapp.feature.markets

data class FavoritesState(
    val pairs: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
)

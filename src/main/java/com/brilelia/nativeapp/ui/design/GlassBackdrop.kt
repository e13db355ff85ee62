/*
 * Selectable glass backdrops with display labels; stored names map back to entries.
 */
package com.brilelia.nativeapp.ui.design

/** User-selectable glass backdrop, stored by name. */
enum class GlassBackdrop(val label: String) {
    Gold("Gabbar gold"),
    Aurora("Aurora"),
    Graphite("Graphite");

    companion object {
        /**
         * Null or unknown names fall back to Gold.
         */
        fun fromStored(value: String?): GlassBackdrop = entries.firstOrNull { it.name == value } ?: Gold
    }
}

/*
 * Holds the futures section's lazy-list items, a heading and an unavailable notice, as shared
 * composable lambdas that every read reuses.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brilelia.nativeapp.ui.design.SectionHeading

internal object TradingScreensSingletons {
    internal val futuresHeading: @Composable LazyItemScope.() -> Unit = {
        SectionHeading("Futures")
    }

    internal val futuresUnavailable: @Composable LazyItemScope.() -> Unit = {
        UnavailableProduct("Futures")
    }
}

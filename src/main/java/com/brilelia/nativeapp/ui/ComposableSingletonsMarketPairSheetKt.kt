/*
 * Holds fixed, capture-free composable lambdas for a market pair sheet, covering the search
 * field's label and icons and the retry and view-more labels, with each stored once in an object
 * field for reuse.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Holds the capture-free composable lambdas used by the market pair sheet. */
object ComposableSingletonsMarketPairSheetKt {
    internal val `lambda$1201054399`: @Composable () -> Unit = {
        Text("Search")
    }

    /**
     * A null contentDescription means accessibility services skip this icon and do not announce
     * it.
     */
    internal val `lambda$199998528`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * This icon gets a description because it acts as a control, so screen readers have something
     * to announce.
     */
    internal val `lambda$-1854760326`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Clear search")
    }

    /**
     * RowScope receivers match row-based content slots.
     */
    internal val `lambda$219273231`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val `lambda$1011690232`: @Composable RowScope.() -> Unit = {
        Text("View more")
    }
}

/*
 * Provides ready-made composable slot lambdas for the exchange screens: list items for unavailable
 * futures, a sort note, a loading bar and an empty search result, plus icons and labels for the
 * sort, refresh, load-more and search controls. Each is a top-level value created once and reused
 * wherever it is passed. The receiver types follow the slots they fill: LazyItemScope for list
 * items, RowScope for button content, and none for plain icon and label slots.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.muted

private val futuresUnavailableItem: @Composable LazyItemScope.() -> Unit = {
  UnavailableProduct("Futures markets")
}

private val sortIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Sort, "Sort markets", tint = muted) }

private val sortedWithinLabel: @Composable LazyItemScope.() -> Unit = {
  Text("Sorted within loaded pairs", color = muted, style = MaterialTheme.typography.labelSmall)
}

/**
 * Fills the item's width so the bar spans the whole list row.
 */
private val loadingBar: @Composable LazyItemScope.() -> Unit = {
  LinearProgressIndicator(Modifier.fillMaxWidth())
}

private val refreshIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "Refresh markets", tint = muted) }

private val loadMoreLabel: @Composable RowScope.() -> Unit = { Text("Load more markets") }

private val searchLabel: @Composable () -> Unit = { Text("Search assets") }

/**
 * A null content description marks the search icon as decorative for accessibility services.
 */
private val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

private val noMatchingAssetsItem: @Composable LazyItemScope.() -> Unit = {
  EmptyState("No matching assets", "Try another asset name.")
}

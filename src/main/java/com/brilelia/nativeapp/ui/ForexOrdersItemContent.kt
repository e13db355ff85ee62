/*
 * Builds the lazy-list item body for order rows. It reads the row at the given index and shows it
 * as a navigation row with a summary line. Tapping the row stores it in the shared selection
 * state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal fun ForexOrdersItemContent(
  items: List<Any>,
  selected: MutableState<JSONObject?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
  val row = items[index] as JSONObject
  NavigationRow(
    row.optString("pair").replace('_', '/'),
    remember(row) { { selected.value = row } },
    "${row.optString("side")} · ${row.optString("orderType", row.optString("type"))} · ${row.optString("amount")} · ${row.optString("status")}",
  )
}

/*
 * Draws one lazy-list row for a given index. The item at that index is shown as a ForexQuoteRow,
 * with its favorite flag read from the current ForexState, followed by a faint divider.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.feature.forex.ForexInstrument
import com.brilelia.nativeapp.feature.forex.ForexState
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.ui.design.hairline

internal class ItemContent constructor(
  private val items: List<Any?>,
  private val model: ForexViewModel,
  private val tab: MutableState<String>,
  private val state: State<ForexState>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    // Throws ClassCastException if the entry at this index is not a ForexInstrument.
    val item = items[index] as ForexInstrument
    // Both callbacks are remembered per model and item, so recomposition reuses them.
    ForexQuoteRow(
      item,
      item.pair in state.value.favorites,
      remember(model, item) { forexFavoriteClick(model, item) },
      remember(model, item, tab) {
        {
          // Selects the pair before switching the tab to Chart.
          model.select(item.pair)
          tab.value = "Chart"
        }
      },
    )
    HorizontalDivider(color = hairline.copy(alpha = 0.4f))
  }
}

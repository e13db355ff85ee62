/*
 * A full-height bottom sheet for searching, filtering and picking a market pair, backed by a
 * search view model. MarketPairSheet collects the model's search state and saved favorite pairs,
 * starts an initial load, and pushes the favorite symbols plus cached markets to the model
 * whenever they change. PairSearchContent receives everything as plain values and callbacks. It
 * keeps only the chosen tab and sort locally, derives the visible rows from them, and sends
 * search, quote, paging, retry, selection and favorite actions back up.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketSearchState
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.line
import com.brilelia.nativeapp.ui.design.money
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.panel
import com.brilelia.nativeapp.ui.design.percent
import com.brilelia.nativeapp.ui.design.positive
import com.brilelia.nativeapp.ui.design.raised

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketPairSheet(
    model: MarketSearchViewModel,
    cached: List<Market>,
    favorites: List<String>,
    onDismiss: () -> Unit,
    onMarket: (Market) -> Unit,
    onFavorite: (String) -> Unit,
) {
    // Lifecycle-aware collection stops reading the flows while the host is below the started state
    // and resumes afterwards.
    val state by model.state.collectAsStateWithLifecycle()
    val favoritePairs by model.favoritePairs.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once each time the sheet enters composition; closing and
    // reopening the sheet loads again.
    LaunchedEffect(Unit) { model.load() }
    // Re-runs whenever the favorites list changes by equality, for example after a star toggle
    // upstream. It hands the model both the symbols and the cached markets; favoritePairs,
    // collected above, is what the Favorites tab filters.
    LaunchedEffect(favorites) { model.favorites(favorites, cached) }
    DisposableEffect(Unit) { onDispose {} }
    // skipPartiallyExpanded opens the sheet straight to its expanded height instead of a
    // half-height stop.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = panel) {
        PairSearchContent(
            state = state,
            saved = favoritePairs,
            favorites = favorites,
            onSearch = model::search,
            onQuote = model::quote,
            onMore = { model.load(more = true) },
            onRetry = { model.load() },
            onMarket = onMarket,
            onFavorite = onFavorite,
        )
    }
}

@Composable
fun PairSearchContent(
    state: MarketSearchState,
    saved: List<Market>,
    favorites: List<String>,
    onSearch: (String) -> Unit,
    onQuote: (String) -> Unit,
    onMore: () -> Unit,
    onRetry: () -> Unit,
    onMarket: (Market) -> Unit,
    onFavorite: (String) -> Unit,
) {
    // Tab and sort are compared as raw strings further down, so these defaults must match the
    // ChipTabs labels exactly; rememberSaveable keeps them across recreation.
    var tab by rememberSaveable { mutableStateOf("Spot") }
    var sort by rememberSaveable { mutableStateOf("Name") }
    // The favorites tab filters the saved pairs locally by quote and query; the spot tab shows the search results.
    val rows = if (tab == "Favorites") saved.filter { it.symbol in favorites && (state.quote == "All" || it.quote == state.quote) && it.label.contains(state.query, ignoreCase = true) } else state.rows
    // Change sorts descending and Name sorts by base ascending. For example, changes of 2.5, -1
    // and 0 list as 2.5, 0, -1. Both sorts are stable, so ties keep the incoming order.
    val sorted = if (sort == "Change") rows.sortedByDescending { it.change } else rows.sortedBy { it.base }
    // imePadding lifts the content above the keyboard while typing; the 0.92 height fraction fixes
    // the sheet's height within the available space.
    Column(Modifier.fillMaxWidth().fillMaxHeight(.92f).imePadding().padding(horizontal = 16.dp).testTag("pair-search-sheet"), verticalArrangement = Arrangement.Top) {
        OutlinedTextField(
            state.query,
            onSearch,
            Modifier.fillMaxWidth().testTag("global-pair-search"),
            placeholder = { Text("Search pair, e.g. BTCUSDT") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = { if (state.query.isNotBlank()) IconButton({ onSearch("") }) { Icon(Icons.Default.Close, "Clear") } },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = raised, unfocusedContainerColor = raised, unfocusedBorderColor = Color.Transparent),
        )
        ChipTabs(listOf("Favorites", "Spot"), tab) { tab = it }
        // Unlike tab and sort, the selected quote lives in the model's state. "All" is also the
        // value the Favorites filter treats as no quote restriction.
        ChipTabs(listOf("All", "USDT", "INR", "USDC", "BTC", "ETH"), state.quote, onQuote)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ sort = "Name" }, Modifier.weight(1f)) { Text("Name ↑ / Volume", color = if (sort == "Name") ink else muted, style = MaterialTheme.typography.labelSmall) }
            TextButton({ sort = "Change" }, Modifier.weight(1f)) { Text("Last price / Change ↓", color = if (sort == "Change") ink else muted, style = MaterialTheme.typography.labelSmall) }
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
        // An error shows its message with a Retry button above the list, which stays visible with
        // whatever rows remain.
        state.error?.let { Text(it, color = negative); TextButton(onRetry) { Text("Retry") } }
        // weight(1f) gives the list whatever height is left in the column after the header
        // controls.
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), modifier = Modifier.weight(1f)) {
            // Symbols serve as item keys, so each symbol must appear at most once in the sorted
            // rows.
            items(sorted, key = { it.symbol }) { market ->
                Row(
                    Modifier.fillMaxWidth().clickable { onMarket(market) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(CoinIcon(market.symbol), market.base, tint = if (market.symbol in favorites) gold else muted, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${market.base}/${market.quote}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                        // Volume arrives as text. If it parses as a BigDecimal it is formatted
                        // with money; otherwise the raw string is shown, so "12345.6" is formatted
                        // and "n/a" appears unchanged.
                        Text("Spot Vol ${market.volume.toBigDecimalOrNull()?.let(::money) ?: market.volume}", color = muted, style = MaterialTheme.typography.labelSmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("$${money(market.price)}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        // signum() >= 0 means a zero change is drawn in the positive colour.
                        Text(percent(market.change), color = if (market.change.signum() >= 0) positive else negative, style = MaterialTheme.typography.labelSmall)
                    }
                    // The icon, its content description and its tint all switch on membership in
                    // favorites. Toggling only reports the symbol, and the star updates once the
                    // caller passes back a new favorites list.
                    IconButton({ onFavorite(market.symbol) }) { Icon(if (market.symbol in favorites) Icons.Default.Star else Icons.Default.StarBorder, if (market.symbol in favorites) "Remove favorite" else "Add favorite", tint = if (market.symbol in favorites) gold else muted) }
                }
                HorizontalDivider(color = line)
            }
            // The empty message waits until loading ends, so it does not flash while a request is
            // running; its text depends on the active tab.
            if (sorted.isEmpty() && !state.loading) item { EmptyState(if (tab == "Favorites") "No saved pairs" else "No pairs found", "Try another search or quote currency.") }
            // Load more appears only on the Spot tab and only while pages remain (page below
            // totalPages). It is disabled during a load so it cannot be tapped again mid-request.
            if (tab == "Spot" && state.page < state.totalPages) item { TextButton(onMore, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Load more") } }
        }
    }
}

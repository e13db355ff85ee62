/*
 * Searches trading pairs through MarketSearchViewModel. It keeps a list of recently opened pairs
 * as a JSON array in SharedPreferences, mirrored in a MutableState. recentPairs loads that list
 * once when the screen first composes. selectMarket puts the chosen pair first, writes both copies
 * and then opens the market. The resolve flags and error are plain MutableState holders handed to
 * ResolvePairAction, with small accessor functions over them. When the screen leaves composition,
 * both model streams are stopped.
 */
package com.brilelia.nativeapp.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.ExchangeMarketRow
import com.brilelia.nativeapp.ui.design.ScreenHeading
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.StatusNote
import org.json.JSONArray
import org.json.JSONObject

/**
 * The full-screen pair search (route `search`): the same model as MarketPairSheet, with the pairs
 * opened last kept on this device. With no text typed it shows those recent pairs and the saved
 * favorites above the list of every pair.
 */
@Composable
fun MarketSearchScreen(
    model: MarketSearchViewModel,
    rows: List<Market>,
    favorites: List<String>,
    onBack: () -> Unit,
    onOpenMarket: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the preferences lookup is not repeated on each recomposition.
    val prefs = remember { context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE) }
    val state by model.state.collectAsStateWithLifecycle()
    val saved by model.favoritePairs.collectAsStateWithLifecycle()
    // Read from storage only once. Later changes come from selectMarket, which updates this state
    // and storage together.
    val recents = remember { mutableStateOf(recentPairs(prefs)) }
    val resolving = remember { mutableStateOf(false) }
    val resolveError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val onMarket: (Market) -> Unit = { onOpenMarket(it.symbol) }
    LaunchedEffect(Unit) { model.load() }
    // Keyed on favorites only, so a change in rows alone does not re-run it.
    LaunchedEffect(favorites) { model.favorites(favorites, rows) }
    // Stops both the search and the favorites work when the screen leaves composition or the model
    // changes.
    DisposableEffect(model) {
        onDispose {
            model.stop()
            model.stopFavorites()
        }
    }
    LazyColumn(contentPadding = ScreenPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { ScreenHeading("Search", onBack = onBack) }
        item { ProductSearchField(state.query, model::search, "Search coins or pairs") }
        item { ChipTabs(listOf("All", "USDT", "INR", "USDC", "BTC", "ETH"), state.quote, model::quote) }
        if (state.query.isBlank()) {
            if (recents.value.isNotEmpty()) item { SectionHeading("Recent") }
            // The same pair can appear under Recent, Favorites and All pairs, so the prefixes keep
            // keys unique across the one LazyColumn.
            items(recents.value, key = { "recent-${it.id}" }) { pair ->
                NavigationRow("${pair.base}/${pair.quote}", ResolvePairAction(scope, resolving, pair, resolveError, prefs, onMarket, recents))
            }
            resolveError.value?.let { item { StatusNote(it, true) } }
            if (saved.isNotEmpty()) item { SectionHeading("Favorites") }
            // The "saved-" prefix separates these keys from the recent and plain-id keys in the
            // same list.
            items(saved, key = { "saved-${it.id}" }) { market ->
                ExchangeMarketRow(market, true, { onToggleFavorite(market.symbol) }, { selectMarket(prefs, onMarket, recents, market) })
            }
            item { SectionHeading("All pairs") }
        }
        if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.error?.let { item { StatusNote(it, true); TextButton({ model.load() }) { Text("Retry") } } }
        items(state.rows, key = { it.id }) { market ->
            ExchangeMarketRow(market, market.symbol in favorites, { onToggleFavorite(market.symbol) }, { selectMarket(prefs, onMarket, recents, market) })
        }
        if (state.rows.isEmpty() && !state.loading && state.error == null) item {
            EmptyState("No pairs found", "Try another search or quote currency.")
        }
        // Shown while pages remain. It is disabled during a load so a tap cannot ask for a page
        // that is already loading.
        if (state.page < state.totalPages) item {
            TextButton({ model.load(more = true) }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text("Load more") }
        }
    }
}

/** Records [market] first among the recent pairs (at most [RECENT_LIMIT], stored on the device), then opens it. */
internal fun selectMarket(
    prefs: SharedPreferences,
    onMarket: (Market) -> Unit,
    recentsState: MutableState<List<RecentPair>>,
    market: Market,
) {
    // The new pair is put first, then duplicates are dropped keeping the first. For example, with
    // A selected and recents [B, A], the list [A, B, A] becomes [A, B]. Past RECENT_LIMIT, the
    // oldest entries fall off.
    val recents = (listOf(RecentPair(market.id, market.base, market.quote)) + recentsState.value)
        .distinctBy { it.id }.take(RECENT_LIMIT)
    recentsState.value = recents
    // apply writes to disk in the background. The in-memory state was already set above, so the
    // list updates at once.
    prefs.edit().putString(RECENT_KEY, JSONArray(recents.map { JSONObject().put("id", it.id).put("base", it.base).put("quote", it.quote) }).toString()).apply()
    // The pair is recorded before the market is opened.
    onMarket(market)
}

internal fun isResolving(state: MutableState<Boolean>): Boolean = state.value

internal fun setResolving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setResolveError(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun recentPairs(prefs: SharedPreferences): List<RecentPair> {
    // With nothing stored, the default "[]" gives an empty list. An entry missing id, base or
    // quote makes getString throw.
    val stored = JSONArray(prefs.getString(RECENT_KEY, null) ?: "[]")
    return List(stored.length()) { stored.getJSONObject(it).let { pair -> RecentPair(pair.getString("id"), pair.getString("base"), pair.getString("quote")) } }
}

private const val RECENT_PREFS = "market-search"
private const val RECENT_KEY = "recent-pairs"
/**
 * Caps how many recent pairs are kept and shown.
 */
private const val RECENT_LIMIT = 8

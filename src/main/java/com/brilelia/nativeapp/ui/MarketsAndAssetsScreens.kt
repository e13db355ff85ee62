/*
 * Draws two Compose list screens, one for markets and one for account assets, along with a shared
 * padding value and a clock-time formatter. Both screens take their data from the caller and
 * report every user action through callbacks. They keep only view choices in remembered state:
 * tab, sort order, search text and the small-balance filter. The markets screen narrows the rows
 * it is given to favorites, reorders them by 24h change, and shows loading, error, freshness and
 * paging cues from MarketsState, formatting the timestamp with timeLabel. The assets screen
 * depends on whether a PreviewSnapshot is present: it shows a sign-in prompt when the snapshot is
 * null and a searchable, filterable holdings list when it is not.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.ui.design.ActionTile
import com.brilelia.nativeapp.ui.design.BalanceCard
import com.brilelia.nativeapp.ui.design.ChangeBadge
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.panel

import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used as contentPadding by both LazyColumns, so the insets scroll with the content instead of
 * clipping it.
 */
val ScreenPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp)

@Composable
private fun ServiceCard(title: String, subtitle: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, then background, clickable and padding. Because clickable
    // sits before the padding, the whole rounded panel responds to taps, including its 16dp inner
    // margin.
    Column(
        modifier
            .background(panel, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The null content description marks the icon as decorative; the title text carries the
        // meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = gold)
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = muted)
    }
}

/**
 * The search query and quote filter live in MarketsState and change only through onSearch and
 * onQuote. Tab and sort are local and apply only to the rows already in state.rows.
 */
@Composable
fun MarketsScreen(
    state: MarketsState,
    preview: PreviewSnapshot?,
    favorites: List<String>,
    onFavorite: (String) -> Unit,
    onOpen: (Market) -> Unit,
    onSearch: (String) -> Unit,
    onQuote: (String) -> Unit,
    onRefresh: () -> Unit,
    onMore: () -> Unit,
) {
    // Tab and sort use rememberSaveable, so they survive configuration changes. sortOpen uses
    // plain remember, so an open dialog is not restored after recreation.
    var tab by rememberSaveable { mutableStateOf("Spot") }
    var sort by rememberSaveable { mutableStateOf("Default") }
    var sortOpen by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = ScreenPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { ProductSearchField(state.query, onSearch, "Search coins or pairs") }
        item { ChipTabs(listOf("Favorites", "Spot", "Futures"), tab) { tab = it } }
        // The Futures tab replaces everything below the tabs with a single note: no quote chips,
        // rows, refresh control or paging.
        if (tab == "Futures") item {
            StatusNote("Futures unavailable until the verified operator endpoint is released.")
        } else {
            // The selected chip comes from state.quote rather than local state, so it shows
            // whatever the caller stored after onQuote.
            item { ChipTabs(listOf("All", "USDT", "INR", "USDC", "BTC", "ETH"), state.quote, onQuote) }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Name", Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelMedium)
                    Text("Last price", Modifier.width(96.dp), color = muted, textAlign = TextAlign.End, style = MaterialTheme.typography.labelSmall)
                    Text("24h %", Modifier.width(80.dp), color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
                    Box {
                        IconButton(onClick = { sortOpen = true }) { Icon(Icons.Outlined.FilterList, "Sort") }
                        // Each option is passed as an identical label and value pair. onSelect
                        // writes the local sort, and dismissing clears sortOpen.
                        if (sortOpen) NativeSelectionDialog("Sort markets", sort, listOf("Default", "Gainers", "Losers").map { it to it }, { sortOpen = false }, onSelect = { sort = it })
                    }
                }
            }
            // This only adds a note; the reordering itself happens in the when block further down.
            if (sort != "Default") item { StatusNote("Sorted by 24h change") }
            if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            state.error?.let { item { StatusNote(it, true) } }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With a timestamp, this reads for example "Updated 14:03:22", and " · Stale"
                    // is appended while state.error is also set. Without a timestamp it reads
                    // "Awaiting server data", whether or not there is an error.
                    Text(
                        state.updatedAt?.let { "Updated ${timeLabel(it)}${if (state.error != null) " · Stale" else ""}" } ?: "Awaiting server data",
                        Modifier.weight(1f),
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Disabled while loading, so a second refresh cannot start during one already
                    // in progress.
                    IconButton(onRefresh, enabled = !state.loading) { Icon(Icons.Outlined.Refresh, "Refresh") }
                }
            }
            // The favorites filter matches by symbol against rows already loaded. A favorite on a
            // page not yet fetched stays hidden until "Load more" brings it in.
            val scoped = if (tab == "Favorites") state.rows.filter { it.symbol in favorites } else state.rows
            // Kotlin's sortedBy and sortedByDescending are stable, so rows with equal change keep
            // their server order. "Default" leaves the order exactly as received.
            val sorted = when (sort) {
                "Gainers" -> scoped.sortedByDescending { it.change }
                "Losers" -> scoped.sortedBy { it.change }
                else -> scoped
            }
            // Keying by id keeps each row's identity when the sort reorders the list. Ids must be
            // unique within sorted, because LazyColumn rejects duplicate keys.
            items(sorted, key = { it.id }) { m ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 68.dp)
                        .clickable { onOpen(m) }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The star's state is recomputed from favorites on every recomposition, with
                    // no local copy. Its IconButton takes the tap, so toggling a favorite does not
                    // also call onOpen.
                    IconButton(onClick = { onFavorite(m.symbol) }) {
                        val favorite = m.symbol in favorites
                        Icon(
                            if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                            "Favorite",
                            tint = if (favorite) gold else muted,
                        )
                    }
                    CoinMark(m.symbol, Modifier.size(34.dp))
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.base, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                        // volume is a string. Text that will not parse counts as 0.0, and the
                        // value is shown in millions with one decimal and US grouping, for example
                        // "12345678" becomes "Vol 12.3M".
                        Text(
                            "Vol ${"%,.1f".format(Locale.US, (m.volume.toDoubleOrNull() ?: 0.0) / 1_000_000.0)}M",
                            style = MaterialTheme.typography.labelSmall, color = muted,
                        )
                    }
                    Column(
                        Modifier.width(96.dp), verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            number(m.price), maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // This shows the same volume as whole units with grouping, for example
                        // "12345678" becomes "$12,345,678".
                        Text(
                            "${"$%,.0f".format(Locale.US, m.volume.toDoubleOrNull() ?: 0.0)}",
                            maxLines = 1, style = MaterialTheme.typography.labelSmall,
                            color = muted,
                        )
                    }
                    Row(Modifier.width(80.dp), horizontalArrangement = Arrangement.Center) {
                        ChangeBadge(m.change)
                    }
                }
                HorizontalDivider(color = Color.White.copy(alpha = .08f))
            }
            // Shown only when nothing is loading and there is no error, so it never appears
            // alongside the progress bar or the error note.
            if (sorted.isEmpty() && !state.loading && state.error == null) item {
                EmptyState(if (tab == "Favorites") "No favorites yet" else "No matching markets", "Try another search or quote currency.")
            }
            // For example, with page 1 of 3 the button appears and onMore asks the caller for
            // more. It disappears once page reaches totalPages and is disabled while a load runs.
            if (state.page < state.totalPages) item {
                OutlinedButton(onClick = onMore, Modifier.fillMaxWidth(), enabled = !state.loading) {
                    Text("Load more")
                }
            }
        }
    }
}

/**
 * The hidden flag belongs to the caller and is toggled through onHide. It masks amounts in both
 * BalanceCard and each MoneyText row.
 */
@Composable
fun AssetsScreen(
    preview: PreviewSnapshot?,
    hidden: Boolean,
    onHide: () -> Unit,
    onService: (String) -> Unit,
    onSignIn: () -> Unit,
) {
    var tab by rememberSaveable { mutableStateOf("Overview") }
    var search by rememberSaveable { mutableStateOf("") }
    var hideSmall by rememberSaveable { mutableStateOf(false) }
    var selectedAsset by rememberSaveable { mutableStateOf<String?>(null) }
    LazyColumn(contentPadding = ScreenPadding, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { ChipTabs(listOf("Overview", "Spot", "Funding", "Futures"), tab) { tab = it; selectedAsset = null } }
        item {
            // The total is null when there is no snapshot, the snapshot total on Overview and
            // Spot, and zero on Funding and Futures. The card's action calls onSignIn without a
            // snapshot and onService("deposit") with one.
            BalanceCard(
                preview?.let { if (tab in listOf("Overview", "Spot")) it.total else BigDecimal.ZERO },
                hidden, onHide, { if (preview == null) onSignIn() else onService("deposit") }, preview != null,
            )
        }
        if (preview == null) {
            item {
                EmptyState("Your assets belong here", "Sign in to access account balances.", Icons.Outlined.AccountBalanceWallet, "Sign in", onSignIn)
            }
        } else {
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    ActionTile("Deposit", Icons.Outlined.SouthWest, { onService("deposit") }, Modifier.weight(1f))
                    ActionTile("Withdraw", Icons.Outlined.NorthEast, { onService("withdraw") }, Modifier.weight(1f))
                    ActionTile("Transfer", Icons.Outlined.SwapHoriz, { onService("transfer") }, Modifier.weight(1f))
                    ActionTile("History", Icons.Outlined.History, { onService("history") }, Modifier.weight(1f))
                }
            }
            // Funding and Futures show only this empty state, with no search, filter or list.
            if (tab !in listOf("Overview", "Spot")) {
                item { EmptyState("No sample holdings in $tab", "The sample account is funded in Spot only.") }
            } else {
                item { SectionHeading("Your assets", "History", { onService("history") }) }
                item {
                    // take(40) cuts any input, pasted text included, to 40 characters.
                    OutlinedTextField(
                        search,
                        { search = it.take(40) },
                        Modifier.fillMaxWidth(),
                        label = { Text("Search assets") },
                        leadingIcon = { Icon(Icons.Outlined.Search, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(hideSmall, { hideSmall = it })
                        Text("Hide small balances", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The search is a case-insensitive substring match on symbol or name, and an empty
                // search matches every asset. With hideSmall on, values below 1 are dropped.
                // BigDecimal comparison ignores scale, so 0.5 is hidden while 1.00 is kept.
                val rows = preview.assets.filter {
                    (it.symbol.contains(search, true) || it.name.contains(search, true)) &&
                        (!hideSmall || it.value >= BigDecimal.ONE)
                }
                // Keyed by symbol, so symbols must be unique within preview.assets.
                items(rows, key = { it.symbol }) { a ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { selectedAsset = a.symbol }
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CoinMark(a.symbol, Modifier.size(32.dp))
                        Spacer(Modifier.size(10.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(a.symbol, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                            Text(a.name, style = MaterialTheme.typography.labelSmall, color = muted)
                        }
                        MoneyText(a.value, prefix = "$", hidden = hidden)
                    }
                }
                // This also appears when the snapshot holds no assets at all, not only when the
                // filters exclude everything.
                if (rows.isEmpty()) item { EmptyState("No assets found", "Try another currency filter or search term.") }
            }
        }
    }
}

/**
 * Formats epoch milliseconds as 24-hour HH:mm:ss in the device's default zone, which is read on
 * each call. For example, 0 gives "00:00:00" when the device zone is UTC.
 */
fun timeLabel(millis: Long): String =
    DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis))

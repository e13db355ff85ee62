/*
 * Renders the exchange home dashboard as one scrolling lazy list. The list holds a balance header
 * with a hide toggle and an add-funds or sign-in button, quick-access shortcuts, forex and rewards
 * entries, and a short market preview under a pinned tab bar. The only state the screen keeps is
 * the selected market tab. The caller supplies visibility, favorites, account and market data, and
 * every action leaves through a callback, mostly onService with a string route. Market rows from
 * MarketsState are filtered or sorted by the tab, then cut to two, and HomeMarketRow draws each
 * one and reports star taps by symbol.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.ui.design.ChangeBadge
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.border
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.money
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.panel
import com.brilelia.nativeapp.ui.design.raised
import java.math.BigDecimal

/**
 * Builds the dashboard from caller-owned state. hidden and favorites are read here but only
 * changed by the caller through onHide and onFavorite, so the screen redraws once the caller
 * passes the new values back in.
 */
@Composable
fun HomeScreen(
    state: MarketsState,
    preview: PreviewSnapshot?,
    hidden: Boolean,
    onHide: () -> Unit,
    favorites: List<String>,
    onFavorite: (String) -> Unit,
    onMarket: (Market) -> Unit,
    onService: (String) -> Unit,
    onMarkets: () -> Unit,
    onMore: () -> Unit,
    accountTotal: BigDecimal? = null,
    signedIn: Boolean = false,
    @Suppress("UNUSED_PARAMETER") onTrade: () -> Unit = {},
    onAssets: () -> Unit = {},
    accountLoading: Boolean = false,
    accountError: String? = null,
    onRefresh: () -> Unit = {},
) {
    // The tab survives recreation through rememberSaveable and starts at "All". Its value must
    // match the labels listed in the tab bar and the cases in the row selection below; any other
    // string falls through to the unfiltered list.
    var tab by rememberSaveable { mutableStateOf("All") }
    // With enlarged fonts the balance and the add-funds button are stacked instead of side by side.
    val largeText = LocalDensity.current.fontScale > 1.15f
    // Entries appear in the order their item calls run, and the 12dp spacing also applies between
    // the sticky tab bar and what follows, which the divider offset below relies on.
    LazyColumn(
        Modifier.fillMaxSize().testTag("connected-dashboard"),
        rememberLazyListState(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The skeleton shows only until a first total arrives. A later reload with a total already
        // present keeps showing that total instead.
        if (accountLoading && accountTotal == null) item { TableSkeleton(5) }
        // The error note and its retry are independent of the total, so an old total can appear
        // together with an error. Retry only calls onRefresh.
        if (accountError != null) item { StatusNote(accountError, true); TextButton(onRefresh) { Text("Retry") } }
        item {
            Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label says "Sample" only when a preview exists and no real total has
                    // arrived. A real total always takes precedence.
                    Text(
                        if (preview != null && accountTotal == null) "Sample total value (USD)" else "Est. total value (USD)",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    IconButton(onClick = onHide, Modifier.size(48.dp).testTag("home-hide-balance")) {
                        Icon(
                            if (hidden) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            if (hidden) "Show balance" else "Hide balance",
                            Modifier.size(18.dp),
                            tint = muted,
                        )
                    }
                }
                // A real account total wins over the preview total. With accountTotal null and a
                // preview total of 1250, the text is "$" followed by money(1250). With neither, it
                // shows a dash, and hidden replaces every case with bullets.
                val balance = accountTotal ?: preview?.total
                // Both pieces are kept as lambdas so the same content can be placed either in the
                // stacked Column or in the side-by-side Row.
                val balanceText: @Composable () -> Unit = {
                    Text(
                        if (hidden) "••••••" else balance?.let { "$" + money(it) } ?: "—",
                        modifier = Modifier.testTag("home-balance"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineLarge.copy(fontSize = 32.sp),
                    )
                }
                // The button's label and route use the same condition, so "Sign in" always leads
                // to "auth" and "Add Funds" always leads to "add-funds". A preview counts like a
                // signed-in user here.
                val addFunds: @Composable () -> Unit = {
                    Button(
                        { onService(if (signedIn || preview != null) "add-funds" else "auth") },
                        Modifier.heightIn(min = 48.dp).testTag("home-add-funds"),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                    ) { Text(if (signedIn || preview != null) "Add Funds" else "Sign in", fontWeight = FontWeight.SemiBold) }
                }
                if (largeText) Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { balanceText(); addFunds() }
                else Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Box takes all leftover width, so the button keeps its natural
                    // size at the row's end.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { balanceText() }
                    addFunds()
                }
                TextButton(onAssets, Modifier.heightIn(min = 48.dp), contentPadding = PaddingValues(0.dp)) { Text("Assets") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionHeading("Quick access")
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Deposit sends "add-funds" without checking sign-in, unlike the balance
                    // button. Each of the four tiles gets an equal quarter of the row through
                    // weight.
                    HomeUtility("Deposit", Icons.Outlined.SouthWest, Modifier.weight(1f)) { onService("add-funds") }
                    HomeUtility("Withdraw", Icons.Outlined.NorthEast, Modifier.weight(1f)) { onService("withdraw") }
                    HomeUtility("Transfer", Icons.Outlined.SwapHoriz, Modifier.weight(1f)) { onService("transfer") }
                    // More skips onService and calls its own callback.
                    HomeUtility("More", Icons.Outlined.GridView, Modifier.weight(1f), onMore)
                }
            }
        }
        item {
            // Opens the forex section through the "forex" service route.
            NavigationRow(
                "Pips Forex",
                { onService("forex") },
                "Currencies, commodities & indices",
            )
        }
        item {
            // Clip comes before background so the panel fill is rounded, and clickable comes
            // before padding so the padded area is part of the tap target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(panel)
                    .clickable { onService("rewards") }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(30.dp), tint = gold)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("Rewards Hub", style = MaterialTheme.typography.titleSmall)
                    Text("Explore your trading rewards", color = muted, style = MaterialTheme.typography.bodySmall)
                }
                Icon(
                    Icons.Outlined.ChevronRight,
                    "Open Rewards Hub",
                    Modifier.size(20.dp),
                    tint = muted,
                )
            }
        }
        item { SectionHeading("Markets", "View all", onMarkets) }
        // The tab bar stays pinned while the list scrolls. The canvas background keeps rows from
        // showing through beneath it, and horizontal scroll lets the tabs overflow with large
        // fonts.
        stickyHeader {
            Row(
                Modifier.fillMaxWidth().background(canvas).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping a tab only changes the saved tab string. The row selection below reads
                // that string again on the next recomposition.
                listOf("Favorites", "All", "Gainers", "Losers").forEach {
                    val selected = tab == it
                    Column(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clickable { tab = it }
                            .testTag("home-market-$it")
                            .padding(top = 12.dp, end = 22.dp),
                    ) {
                        Text(
                            it,
                            color = if (selected) ink else muted,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.height(10.dp))
                        // The underline is always laid out and only turns transparent when its tab
                        // is not selected, so every tab keeps the same height and selecting one
                        // does not shift the layout.
                        Box(
                            Modifier.width(22.dp).height(3.dp).background(
                                if (selected) gold else Color.Transparent,
                            ),
                        )
                    }
                }
            }
        }
        // Offset moves only where the divider is drawn, not its layout slot. Shifting it up by
        // 12dp places it in the spacing gap right under the tab bar.
        item { HorizontalDivider(modifier = Modifier.offset(y = (-12).dp), color = border.copy(alpha = .45f)) }
        // The skeleton shows only for a load with no rows yet. A reload over existing rows keeps
        // those rows on screen.
        if (state.loading && state.rows.isEmpty()) item { TableSkeleton(6) }
        // Errors are shown even when older rows are still listed below them.
        state.error?.let { item { StatusNote(it, true) } }
        // Sorting and filtering build new lists and leave state.rows untouched. For example, with
        // changes 5, -3 and 1, Gainers shows 5 then 1 and Losers shows -3 then 1. Favorites keeps
        // the state's own order and matches on symbol, and take(2) of an empty list is just empty.
        val rows = when (tab) {
            "Gainers" -> state.rows.sortedByDescending { it.change }
            "Losers" -> state.rows.sortedBy { it.change }
            "Favorites" -> state.rows.filter { it.symbol in favorites }
            else -> state.rows
        }.take(2)
        // Keys keep a row's identity when tabs reorder it. Ids must be unique among the rows
        // shown, because LazyColumn rejects duplicate keys.
        items(rows, key = { it.id }) { market ->
            HomeMarketRow(market, market.symbol in favorites, { onFavorite(market.symbol) }, { onMarket(market) })
        }
        // "View more" appears only when at least one row is listed, and it opens the same markets
        // screen as "View all".
        if (rows.isNotEmpty()) item {
            TextButton(
                onMarkets,
                Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("home-view-more"),
            ) { Text("View more") }
        }
        // The empty state waits until loading stops, so it never shows next to the loading
        // skeleton. The Favorites tab gets its own watchlist wording.
        if (rows.isEmpty() && !state.loading) item {
            EmptyState(
                if (tab == "Favorites") "Your watchlist starts here" else "No market data yet",
                if (tab == "Favorites") "Save a market with its star." else "Open Markets to refresh the connection.",
                actionLabel = "Explore markets",
                onAction = onMarkets,
            )
        }
    }
}

/**
 * Lays out a tappable tile: a title row ending in a chevron, then the description, then the gold
 * icon. The caller's modifier is applied first, so any size or weight it carries is measured
 * before clipping and the click area.
 */
@Composable private fun HomeServicePanel(
    title: String,
    description: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(panel)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = muted)
        }
        Text(description, color = muted, style = MaterialTheme.typography.bodySmall)
        Icon(icon, null, Modifier.size(26.dp), tint = gold)
    }
}

/**
 * Draws one shortcut as a gold icon in a rounded raised square above its label. Width comes only
 * from the caller's modifier.
 */
@Composable private fun HomeUtility(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the vertical padding is part of the tap target too.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.size(40.dp).background(raised, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(22.dp), tint = gold) }
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Tapping the row calls onClick, while the star is its own 48dp button inside the row and calls
 * only onFavorite. The test tag is built from the symbol.
 */
@Composable
internal fun HomeMarketRow(market: Market, isFavorite: Boolean, onFavorite: () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("market-${market.symbol}")
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoinMark(market.base, Modifier.size(32.dp), market.icon)
        Column(
            Modifier.weight(1f).padding(start = 10.dp),
        ) {
            Text(market.base, style = MaterialTheme.typography.titleSmall)
            Text(
                market.quote,
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The price column is held between 70 and 120dp and right-aligned, so prices of different
        // lengths line up across rows.
        Text(
            number(market.price),
            Modifier.widthIn(min = 70.dp, max = 120.dp).padding(end = 12.dp),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.titleSmall,
        )
        ChangeBadge(market.change)
        // The new checked value is ignored. The caller toggles by symbol and passes the resulting
        // state back in through isFavorite.
        IconToggleButton(checked = isFavorite, onCheckedChange = { onFavorite() }, modifier = Modifier.size(48.dp)) {
            // The star is filled and gold only when isFavorite is true, and its spoken description
            // names the market by label rather than by symbol.
            Icon(
                if (isFavorite) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                contentDescription = "Favorite ${market.label}",
                Modifier.size(17.dp),
                tint = if (isFavorite) gold else muted,
            )
        }
    }
}

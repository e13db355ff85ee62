/*
 * Renders the detail view for one market held in a PairState. It shows a price header and 24h
 * summary, an interval-selectable chart, and a tabbed order book, trades and info section with a
 * trade button. Screen-local choices (fullscreen flag, tab, chart type, volume toggle) stay in
 * composition state, while interval changes, refreshes and trading go out through the callbacks.
 * While fullscreen, the header, summary, tabs and trade button are hidden, and both the system
 * back gesture and the heading's back action leave fullscreen before onBack is used. A settings
 * dialog edits the chart type and volume flags that feed NativeChart.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.data.BookLevel
import com.brilelia.nativeapp.data.Candle
import com.brilelia.nativeapp.feature.markets.PairState
import com.brilelia.nativeapp.ui.design.AppIconButton
import com.brilelia.nativeapp.ui.design.ChangeBadge
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.positive

@Composable
fun MarketDetailScreen(
    pair: PairState,
    onBack: () -> Unit,
    onInterval: (String) -> Unit,
    onRefresh: () -> Unit,
    onTrade: () -> Unit,
) {
    // With no market the composable emits nothing, not even the dialog, and none of the state
    // below is created until a market is present.
    val market = pair.market ?: return
    // These four values use rememberSaveable so they survive recreation; the settings flag below
    // uses plain remember, so an open dialog closes on recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var tab by rememberSaveable { mutableStateOf("Order book") }
    var chartType by rememberSaveable { mutableStateOf("Candles") }
    var showVolume by rememberSaveable { mutableStateOf(true) }
    var settings by remember { mutableStateOf(false) }
    // The handler is enabled only while expanded, so system back first collapses fullscreen; when
    // not expanded it does not intercept back at all.
    BackHandler(expanded) { expanded = false }
    val list = rememberLazyListState()
    LazyColumn(
        state = list,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading's back action mirrors the BackHandler: in fullscreen it only collapses,
        // otherwise it calls onBack.
        detailHeading(
            market.label,
            onBack = if (expanded) ({ expanded = false }) else onBack,
        ) {
            AppIconButton("Refresh market", Icons.Outlined.Refresh, onRefresh)
        }
        if (!expanded) item {
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f)) {
                    Text(number(market.price), style = MaterialTheme.typography.headlineLarge)
                    Text(
                        "${market.quote} · Market-list snapshot",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                ChangeBadge(market.change)
            }
        }
        if (!expanded) item {
            SolidCard {
                // High and low are formatted only if they parse as BigDecimal; an unparseable
                // string such as "n/a" is shown as given. Volume follows the same fallback but
                // uses the compact chart formatter.
                SummaryLine("24h high", market.high.toBigDecimalOrNull()?.let(::number) ?: market.high)
                SummaryLine("24h low", market.low.toBigDecimalOrNull()?.let(::number) ?: market.low)
                SummaryLine("24h volume", market.volume.toBigDecimalOrNull()?.let(::chartCompactNumber) ?: market.volume)
            }
        }
        // The controls row is never hidden, so the fullscreen toggle stays reachable to leave
        // fullscreen.
        item {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                ) {
                    Box(Modifier.weight(1f)) {
                        // The selected chip comes from pair.interval, not local state, so a tap
                        // only shows as selected once the caller updates the pair through
                        // onInterval.
                        ChipTabs(listOf("1m", "5m", "30m", "1h", "1d"), pair.interval, onInterval)
                    }
                    AppIconButton("Chart settings", Icons.Outlined.Tune) { settings = true }
                    AppIconButton(
                        if (expanded) "Exit fullscreen chart" else "Fullscreen chart",
                        Icons.Outlined.Fullscreen,
                    ) { expanded = !expanded }
                }
            }
        }
        // Loading, chart error and chart content are independent checks, so a loading note, an
        // error and cached chart data can all appear together.
        if (pair.loading) item { Loading("Refreshing live market data") }
        pair.chartError?.let { item { StatusNote(it, true) } }
        pair.chart?.let { chart ->
            if (chart.stale) item { StatusNote("Showing the latest cached market data while live data reconnects.") }
            // The chart is drawn only when there is at least one candle; the sources line below
            // still appears either way.
            if (chart.candles.isEmpty()) {
                item { EmptyState("The latest public foundation does not supply enough candles for this interval.") }
            } else item {
                NativeChart(
                    chart.candles,
                    expanded,
                    chartType == "Line",
                    showVolume,
                )
            }
            item {
                // joinToString separates sources with ", "; an empty list gives a blank string,
                // which is replaced by "Not supplied".
                Text(
                    "Sources: ${chart.sources.joinToString().ifBlank { "Not supplied" }}",
                    color = muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // In fullscreen everything from here down is skipped, leaving only the chart items and the
        // bottom spacer.
        if (!expanded) {
            item {
                ChipTabs(listOf("Order book", "Trades", "Info"), tab, { tab = it })
            }
            // Any tab value other than "Order book" or "Trades" falls through to the info card.
            when (tab) {
                "Order book" -> {
                    pair.bookError?.let { item { StatusNote(it, true) } }
                    pair.book?.let { book ->
                        item {
                            // The timestamp is compared with the current time in milliseconds; a
                            // snapshot taken 45 s ago gives 45000 > 30000 and is labelled Delayed.
                            // The clock is read during composition, so the label only changes when
                            // this item recomposes.
                            Text(
                                "Snapshot ${timeLabel(book.timestamp)}" +
                                    if (System.currentTimeMillis() - book.timestamp > 30_000) " · Delayed" else "",
                                color = muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The empty state appears only when both sides are empty; if only one side
                        // has levels, the row still shows with one empty column.
                        if (book.bids.isEmpty() && book.asks.isEmpty()) item { EmptyState("No order-book levels are available.") }
                        else item {
                            // Bids and asks split the width equally through equal weights.
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                            ) {
                                DepthSide(
                                    "Bid / quantity",
                                    book.bids,
                                    positive,
                                    Modifier.weight(1f),
                                )
                                DepthSide(
                                    "Ask / quantity",
                                    book.asks,
                                    negative,
                                    Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
                "Trades" -> item { EmptyState("Recent trades are not part of the cost-controlled public foundation yet. Order book and chart snapshots refresh every five seconds while this screen is visible.") }
                else -> item {
                    SolidCard {
                        Text("${market.base} / ${market.quote}")
                        Text("Pair ID: ${market.id}", color = muted, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "Market statistics update when the market list refreshes. Depth and chart snapshots refresh while this screen is visible.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            item {
                Button(onTrade, Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                    Text("Trade")
                }
            }
        }
        // The bottom spacer item is added in every mode as the last entry.
        item { AppBottomExpand() }
    }
    // The dialog sits outside the list and edits chartType and showVolume directly, so changes
    // apply immediately; dismissing and Done both just close it.
    if (settings) AlertDialog(
        onDismissRequest = { settings = false },
        confirmButton = { TextButton(onClick = { settings = false }) { Text("Done") } },
        title = { Text("Chart settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only "Line" switches the chart to line mode; any other value draws candles.
                ChipTabs(listOf("Candles", "Line"), chartType, { chartType = it })
                Row {
                    Checkbox(showVolume, { showVolume = it })
                    Text("Show volume")
                }
                Text(
                    "Tap a candle for OHLC. Scroll horizontally to explore.",
                    color = muted,
                )
            }
        },
    )
}

/**
 * Passes its arguments unchanged to WebStyleSpotChart, with the line flag already derived from the
 * chosen chart type.
 */
@Composable
fun NativeChart(
    candles: List<Candle>,
    expanded: Boolean,
    line: Boolean,
    showVolume: Boolean,
) {
    WebStyleSpotChart(candles, expanded, line, showVolume)
}

/**
 * Lists one side of the book in the given color for prices, with quantities in the default text
 * color.
 */
@Composable
private fun DepthSide(
    title: String,
    levels: List<BookLevel>,
    color: Color,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = muted, style = MaterialTheme.typography.labelSmall)
        // Takes at most the first twelve levels in the order supplied, with no sorting here;
        // shorter lists are shown in full.
        levels.take(12).forEach { level ->
            // Stack price above quantity at large font scales
            val large = LocalDensity.current.fontScale > 1.3f
            // The threshold is strict: a font scale of exactly 1.3 keeps the side-by-side row,
            // while 1.31 stacks the values.
            if (large) {
                Column {
                    Text(number(level.price), color = color, style = MaterialTheme.typography.labelSmall)
                    Text(number(level.quantity), style = MaterialTheme.typography.labelSmall)
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(number(level.price), color = color, style = MaterialTheme.typography.labelSmall)
                    Text(number(level.quantity), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

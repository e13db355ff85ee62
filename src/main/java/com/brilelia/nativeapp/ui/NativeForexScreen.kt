/*
 * Drives the Forex tab from one ForexViewModel state flow, with ticket fields, the tab, chart zoom
 * and transfer input held in local state. The four tabs share a single LazyColumn whose items are
 * chosen by the tab value, and actions go straight to view model calls such as select, chart,
 * older, order, cancel, transfer and retryOperation. Order review, order details, cancellation,
 * detail sheets and transfer confirmation are drawn after the list, each opened by a local flag or
 * selected object and closed by clearing it. A launched effect keeps the view model active for as
 * long as the screen is composed. ForexQuoteRow draws one quotes row.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.forex.ForexInstrument
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.feature.forex.forexGroup
import com.brilelia.nativeapp.feature.forex.forexPrice
import com.brilelia.nativeapp.feature.forex.forexSpread
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.ui.ComposableSingletonsNativeForexScreen as Pieces
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.ScreenHeading
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

/**
 * The Forex tab: USD-quoted instruments with live bid and ask, the bid chart of the selected pair
 * with its trade ticket, pending orders, and the Forex wallet with transfers to and from the main
 * wallet. The view model polls and listens to quotes only while this screen is shown.
 */
@Composable
internal fun NativeForexScreen(
    viewModel: ForexViewModel,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onConvert: () -> Unit,
    authenticated: Boolean = true,
) {
    // The State itself is kept, not just its value, so the item content helpers read the latest
    // state when rows recompose.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val value = state.value
    // Trading and wallet actions need both the caller's sign-in and the view model's own signed-in
    // flag.
    val signedIn = authenticated && value.signedIn
    val instrument = value.instrument
    val tab = rememberSaveable { mutableStateOf("Quotes") }
    var ticket by rememberSaveable { mutableStateOf(false) }
    var side by rememberSaveable { mutableStateOf("Buy") }
    var type by rememberSaveable { mutableStateOf("Market") }
    var amount by rememberSaveable { mutableStateOf("") }
    var trigger by rememberSaveable { mutableStateOf("") }
    var limit by rememberSaveable { mutableStateOf("") }
    var stopLoss by rememberSaveable { mutableStateOf("") }
    var takeProfit by rememberSaveable { mutableStateOf("") }
    // Dialog and sheet flags use plain remember, so recreation closes an open review or
    // confirmation instead of reopening it.
    var reviewing by remember { mutableStateOf(false) }
    // zoom is the visible candle count: zoom out doubles it up to 160 (64, 128, 160) and zoom in
    // halves it down to 24 (64, 32, 24).
    var zoom by rememberSaveable { mutableIntStateOf(64) }
    // Each tap on the latest button increments this counter, and the chart receives it as its
    // reset key.
    var latest by rememberSaveable { mutableIntStateOf(0) }
    var sheet by remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val selectedOrder = remember { mutableStateOf<JSONObject?>(null) }
    var cancelling by remember { mutableStateOf<String?>(null) }
    // Holds the tapped wallet row; it is typed Any? and read back with a JSONObject cast wherever
    // it is used.
    val balanceDetail = remember { mutableStateOf<Any?>(null) }
    // "in" moves funds from Spot to Forex and "out" the other way; the chip label is derived from
    // it.
    var direction by rememberSaveable { mutableStateOf("in") }
    var transferAmount by rememberSaveable { mutableStateOf("") }
    var confirmingTransfer by remember { mutableStateOf(false) }
    // The effect's coroutine is cancelled when the screen leaves composition or the view model
    // instance changes.
    LaunchedEffect(viewModel) { keepForexVisible(viewModel) }
    // The wallet is sorted on every recomposition, and the list rows, their keys and the empty
    // check all use this sorted copy.
    val wallet = value.wallet.sortedWith(ForexWalletUsdFirst().thenBySymbol())
    val walletRow = forexWalletRowItem(wallet, balanceDetail)
    val transferRow = forexWalletSummaryItem(value.transfers)
    val directionLabel = if (direction == "in") "Spot → Forex" else "Forex → Spot"
    Box {
        LazyColumn(
            Modifier.fillMaxSize().imePadding().testTag("forex"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                // Pairs are stored with an underscore, so "EUR_USD" shows as "EUR/USD" next to its
                // group.
                ScreenHeading("Forex", instrument?.let { "${it.pair.replace('_', '/')} · ${forexGroup(it.pair)}" }, onBack) {
                    IconButton(viewModel::refresh, content = Pieces.RefreshIcon)
                }
            }
            item { ChipTabs(listOf("Quotes", "Chart", "Orders", "Wallet"), tab.value) { tab.value = it } }
            value.error?.let { item { StatusNote(it, true) } }
            value.notice?.let { notice ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(notice, Modifier.weight(1f), color = gold)
                        TextButton(DismissMessageAction(viewModel)) { Text("Dismiss") }
                    }
                }
            }
            // A write whose result is not confirmed blocks new ones until the same request is checked.
            if (value.busy || value.unresolved) item {
                SolidCard {
                    Text(value.statusLabel, style = MaterialTheme.typography.titleSmall)
                    // Retrying is offered only for an unresolved write and is disabled while a
                    // request is still running.
                    if (value.unresolved) OutlinedButton(viewModel::retryOperation, enabled = !value.busy, content = Pieces.CheckSameRequestText)
                }
            }
            when (tab.value) {
                "Quotes" -> {
                    // Loading shows a progress bar; a finished load that is not ready shows the
                    // error note, but any instruments still in state are listed below either way.
                    if (value.marketsLoading) item(content = Pieces.LinearProgressItem)
                    else if (!value.marketsReady) item { StatusNote("Forex quotes are unavailable. Refresh to try again.", true) }
                    // groupBy keeps the order in which groups and rows first appear in the
                    // instrument list.
                    value.instruments.groupBy { forexGroup(it.pair) }.forEach { (group, rows) ->
                        item { SectionHeading(group) }
                        val content = ItemContent(rows, viewModel, tab, state)
                        // Rows are keyed by pair, so pairs must be unique within a group.
                        items(rows.size, key = { rows[it].pair }) { index -> with(content) { invoke(index) } }
                    }
                }
                "Chart" -> {
                    item {
                        // If the selected pair is missing, index is -1 and both arrows are
                        // disabled; on the last pair "index in 0 until lastIndex" is false, so
                        // next is disabled too.
                        val index = value.instruments.indexOfFirst { it.pair == value.selected }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton({ viewModel.select(value.instruments[index - 1].pair) }, enabled = index > 0, content = Pieces.PreviousPairIcon)
                            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(value.selected.replace('_', '/'), style = MaterialTheme.typography.titleMedium)
                                instrument?.let { Text("Bid ${forexPrice(it.bid, it.digits)} · Ask ${forexPrice(it.ask, it.digits)}", color = muted, style = MaterialTheme.typography.bodySmall) }
                            }
                            IconButton({ viewModel.select(value.instruments[index + 1].pair) }, enabled = index in 0 until value.instruments.lastIndex, content = Pieces.NextPairIcon)
                        }
                    }
                    item { ChipTabs(ForexViewModel.intervals, value.interval, ForexChartIntervalFunction(viewModel)) }
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The statistics and details buttons appear only when the instrument
                            // carries that object, and each opens the shared detail sheet.
                            instrument?.stats?.let { stats -> TextButton({ sheet = "Statistics" to stats }, content = Pieces.StatisticsText) }
                            instrument?.info?.let { info -> TextButton({ sheet = "Details" to info }, content = Pieces.DetailsText) }
                            Spacer(Modifier.weight(1f))
                            IconButton({ zoom = (zoom * 2).coerceAtMost(160) }, content = Pieces.ZoomOutIcon)
                            IconButton({ zoom = (zoom / 2).coerceAtLeast(24) }, content = Pieces.ZoomInIcon)
                            TextButton({ latest += 1 }, content = Pieces.LatestText)
                        }
                    }
                    val chart = value.chart
                    // With no candles the screen shows loading, or the empty state only when there
                    // is no chart error; an error is shown by the block below instead.
                    if (chart == null || chart.candles.isEmpty()) {
                        if (value.chartLoading) item(content = Pieces.LoadingBox) else if (value.chartError == null) item(content = Pieces.EmptyHistoryState)
                    } else item {
                        WebStyleSpotChart(
                            chart.candles, expanded = false, line = false, showVolume = true, visibleCount = zoom, resetKey = latest,
                            priceDecimals = instrument?.digits ?: 5, hasOlder = chart.hasMoreStored, onOlder = ForexChartOlderFunction(viewModel), utc = true,
                        )
                    }
                    if (value.loadingOlder) item(content = Pieces.LinearProgressItem)
                    (value.chartError ?: value.historyError)?.let { message ->
                        item { StatusNote(message, true) }
                        item { OutlinedButton({ if (value.chartError != null) viewModel.chart() else viewModel.older() }, content = Pieces.RetryHistoryText) }
                    }
                    item(content = Pieces.ChartCaption)
                    // A closed market and a quote not yet executable at the server time are
                    // separate notes, and only one is shown.
                    if (instrument != null && !instrument.open) item(content = Pieces.MarketClosedNote)
                    else if (instrument != null && !instrument.executable(value.serverTime)) item(content = Pieces.WaitingQuoteNote)
                    if (!signedIn) item { Button(onLogin, Modifier.fillMaxWidth(), content = Pieces.SignInToTradeText) }
                    else if (!ticket || instrument == null) item { Button({ ticket = true }, Modifier.fillMaxWidth(), enabled = instrument != null, content = Pieces.OpenTradeTicketText) }
                    else {
                        item { ChipTabs(listOf("Buy", "Sell"), side) { side = it } }
                        item { ChipTabs(listOf("Market", "Limit", "Stop", "Stop limit"), type) { type = it } }
                        // Every keystroke passes through decimalInput before it is stored.
                        item { AccountField("Amount (${instrument.base})", amount, { amount = decimalInput(it) }, "forex-amount", KeyboardType.Decimal) }
                        // Market orders need no trigger; only "Stop limit" adds the second limit
                        // price.
                        if (type != "Market") item { AccountField(if (type == "Limit") "Limit price (USD)" else "Stop price (USD)", trigger, { trigger = decimalInput(it) }, "forex-trigger", KeyboardType.Decimal) }
                        if (type == "Stop limit") item { AccountField("Limit price after the stop (USD)", limit, { limit = decimalInput(it) }, "forex-limit", KeyboardType.Decimal) }
                        item { AccountField("Stop loss (optional)", stopLoss, { stopLoss = decimalInput(it) }, "forex-stop-loss", KeyboardType.Decimal) }
                        item { AccountField("Take profit (optional)", takeProfit, { takeProfit = decimalInput(it) }, "forex-take-profit", KeyboardType.Decimal) }
                        value.rules?.let { rules ->
                            item { Text("Steps of ${rules.lot.stripTrailingZeros().toPlainString()} units · minimum order ${rules.minimum.stripTrailingZeros().toPlainString()} USD", color = muted, style = MaterialTheme.typography.bodySmall) }
                        }
                        // Review is blocked while busy, while a write is unresolved, and until an
                        // amount is typed.
                        item { Button({ reviewing = true }, Modifier.fillMaxWidth(), enabled = !value.busy && !value.unresolved && amount.isNotBlank()) { Text("Review order") } }
                    }
                }
                "Orders" -> if (!signedIn) item { Button(onLogin, Modifier.fillMaxWidth(), content = Pieces.SignInToViewOrdersText) } else {
                    if (value.accountLoading || value.accountRefreshing) item(content = Pieces.OrdersLoadingBar)
                    item { SectionHeading("Pending orders") }
                    // The empty note waits for the first account load, so it does not flash before
                    // data arrives.
                    if (value.pending.isEmpty() && !value.accountLoading) item { Empty("pending orders") }
                    items(
                        value.pending.size,
                        ForexOrdersKeyAt({ (it as JSONObject).optString("id") }, value.pending),
                        ForexOrdersContentTypeAt(ForexOrdersNoContentType, value.pending),
                        ForexOrdersItemContent(value.pending, selectedOrder),
                    )
                    // A non-blank cursor means more orders can be fetched, and the request asks
                    // for the next page.
                    if (value.nextCursor.isNotBlank()) item { OutlinedButton({ viewModel.refreshAccount(more = true) }, Modifier.fillMaxWidth(), content = Pieces.ViewMoreText) }
                }
                else -> {
                    item(content = Pieces.ForexWalletHeader)
                    if (!signedIn) item { Button(onLogin, Modifier.fillMaxWidth(), content = Pieces.SignInWalletText) } else {
                        if (value.accountLoading) item(content = Pieces.WalletLoadingBar)
                        val detail = balanceDetail.value as? JSONObject
                        // A tapped balance replaces the list with its detail and transfer form
                        // until "Back to balances" clears it.
                        if (detail != null) {
                            val symbol = detail.optString("symbol")
                            // The tapped row shows the latest balance of its currency.
                            val current = value.wallet.firstOrNull { it.optString("currencyId") == detail.optString("currencyId") } ?: detail
                            item {
                                SolidCard {
                                    Text(symbol, style = MaterialTheme.typography.titleMedium)
                                    SummaryLine("Available", "${current.optString("available")} $symbol")
                                    SummaryLine("Held", "${current.optString("held")} $symbol")
                                }
                            }
                            // The chip label maps back to the stored direction, so "Spot → Forex"
                            // sets "in" and any other label sets "out".
                            item { ChipTabs(listOf("Spot → Forex", "Forex → Spot"), directionLabel) { direction = if (it == "Spot → Forex") "in" else "out" } }
                            item { AccountField("Amount ($symbol)", transferAmount, { transferAmount = decimalInput(it) }, "forex-transfer-amount", KeyboardType.Decimal) }
                            // Transfer shares the busy and unresolved guard with orders and needs
                            // a non-blank amount.
                            item { Button({ confirmingTransfer = true }, Modifier.fillMaxWidth(), enabled = !value.busy && !value.unresolved && transferAmount.isNotBlank(), content = Pieces.TransferFundsText) }
                            item { TextButton({ balanceDetail.value = null }, content = Pieces.BackToBalancesText) }
                        } else {
                            // The unavailable state appears only after loading ends with an empty
                            // wallet.
                            if (wallet.isEmpty() && !value.accountLoading) item(content = Pieces.WalletUnavailableState)
                            items(
                                wallet.size,
                                ForexWalletKeyAt({ (it as JSONObject).optString("currencyId") }, wallet),
                                ForexWalletContentTypeAt(ForexWalletNoContentType, wallet),
                                walletRow,
                            )
                            item { OutlinedButton(onConvert, Modifier.fillMaxWidth(), content = Pieces.ConvertSpotText) }
                            if (value.transfers.isNotEmpty()) {
                                item(content = Pieces.RecentTransfersHeading)
                                // Transfer rows have no keys, so they are identified by position.
                                items(value.transfers.size, itemContent = transferRow)
                            }
                        }
                    }
                }
            }
        }
    }
    sheet?.let { (title, json) ->
        ProductDetailSheet(title, { sheet = null }) {
            // Every key except "available" is listed with its first letter raised, so "spread"
            // shows as "Spread".
            json.keys().asSequence().filter { it != "available" }.forEach { key -> SummaryLine(key.replaceFirstChar { it.uppercase() }, json.optString(key)) }
        }
    }
    // The review dialog needs a selected instrument; losing it closes the dialog.
    if (reviewing && instrument != null) AlertDialog(
        onDismissRequest = { reviewing = false },
        title = Pieces.ConfirmForexOrderText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SummaryLine("Order", "$side ${instrument.pair.replace('_', '/')} · $type")
                SummaryLine("Amount", "$amount ${instrument.base}")
                // The trigger is shown only for non-market orders; the limit, stop loss and take
                // profit are sent but not listed here.
                if (type != "Market") SummaryLine("Trigger", "$trigger USD")
                SummaryLine("Quote", "Bid ${forexPrice(instrument.bid, instrument.digits)} · Ask ${forexPrice(instrument.ask, instrument.digits)}")
            }
        },
        confirmButton = {
            TextButton({
                reviewing = false
                // Side and type are lowercased and spaces become underscores, so "Stop limit" is
                // sent as "stop_limit".
                viewModel.order(side.lowercase(), type.lowercase().replace(' ', '_'), amount, trigger, limit, stopLoss, takeProfit)
            }, content = Pieces.PlaceOrderText)
        },
        dismissButton = { TextButton({ reviewing = false }, content = Pieces.BackOrderText) },
    )
    selectedOrder.value?.let { row ->
        ProductDetailSheet(row.optString("pair").replace('_', '/'), { selectedOrder.value = null }) {
            listOf("side" to "Side", "type" to "Type", "amount" to "Amount", "triggerPrice" to "Trigger price", "limitPrice" to "Limit price", "stopLoss" to "Stop loss", "takeProfit" to "Take profit", "status" to "Status")
                .forEach { (key, label) -> row.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { SummaryLine(label, it) } }
            Text(displayEventDate(row.optString("createdAt")), color = muted, style = MaterialTheme.typography.labelSmall)
            // The detail sheet closes and the cancellation confirmation opens for this order's id.
            OutlinedButton({ cancelling = row.optString("id"); selectedOrder.value = null }, enabled = !value.busy, content = Pieces.CancelOrderOutlinedText)
        }
    }
    cancelling?.let { id ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            title = Pieces.CancelPendingTitle,
            text = Pieces.CancelPendingBody,
            confirmButton = { TextButton({ cancelling = null; viewModel.cancel(id) }, content = Pieces.CancelOrderTextButton) },
            dismissButton = { TextButton({ cancelling = null }, content = Pieces.KeepOrderText) },
        )
    }
    // The transfer dialog reads the same tapped row, so it can only open while a balance detail is
    // shown.
    val transferring = balanceDetail.value as? JSONObject
    if (confirmingTransfer && transferring != null) AlertDialog(
        onDismissRequest = { confirmingTransfer = false },
        title = Pieces.ConfirmWalletTransferTitle,
        text = { SummaryLine(directionLabel, "$transferAmount ${transferring.optString("symbol")}") },
        confirmButton = {
            TextButton({
                confirmingTransfer = false
                // The transfer sends the row's currency id with "in" or "out" and the amount
                // exactly as typed.
                viewModel.transfer(transferring.optString("currencyId"), direction, transferAmount)
            }, content = Pieces.TransferText)
        },
        dismissButton = { TextButton({ confirmingTransfer = false }, content = Pieces.BackWalletText) },
    )
}

/** One instrument of the quotes list: the favourite star, pair and spread in points, then bid and ask at the pair's digits. */
@Composable
internal fun ForexQuoteRow(instrument: ForexInstrument, favorite: Boolean, onFavorite: () -> Unit, onClick: () -> Unit) {
    val label = instrument.pair.replace('_', '/')
    Row(
        Modifier.fillMaxWidth().testTag("forex-${instrument.pair}").heightIn(min = 56.dp).clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored; onFavorite toggles the favourite itself.
        IconToggleButton(checked = favorite, onCheckedChange = { onFavorite() }) {
            Icon(if (favorite) Icons.Outlined.Star else Icons.Outlined.StarBorder, "Favorite $label", Modifier.size(17.dp), tint = if (favorite) gold else muted)
        }
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.titleSmall)
            Text(
                if (instrument.open) forexSpread(instrument.bid, instrument.ask, instrument.point)?.let { "Spread $it" }.orEmpty() else "Closed",
                color = muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Bid is the main figure and ask the muted one, both formatted to the pair's digits.
            Text(forexPrice(instrument.bid, instrument.digits), style = MaterialTheme.typography.titleSmall)
            Text(forexPrice(instrument.ask, instrument.digits), color = muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

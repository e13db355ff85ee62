/*
 * Draws the spot trading screen from SpotViewModel state and turns user input into view-model
 * calls. The form fields live in saveable local state keyed on the pair symbol, so switching pairs
 * clears them, while side and order type carry over. Placing an order takes two steps. review()
 * either hands a refused order straight to submit or builds a SpotTicket, and the ticket's dialog
 * fetches a fee preview before submitting with the pricing it accepted. The chart page replaces
 * the whole screen while it is open, and the pair search, account sheet and first-trade questions
 * appear as overlays.
 */
package com.brilelia.nativeapp.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.spot.SpotPreviewDraft
import com.brilelia.nativeapp.feature.spot.SpotState
import com.brilelia.nativeapp.feature.spot.SpotViewModel
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import com.brilelia.nativeapp.feature.spot.spotBuyPricingReview
import com.brilelia.nativeapp.feature.spot.spotDisplayCandles
import com.brilelia.nativeapp.feature.spot.spotDisplayPrice
import com.brilelia.nativeapp.feature.spot.spotMarketReferencePrice
import com.brilelia.nativeapp.feature.spot.spotReceipt
import com.brilelia.nativeapp.feature.spot.spotTicketError
import com.brilelia.nativeapp.ui.design.ChangeBadge
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.ExchangeMarketRow
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.positive
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import org.json.JSONObject

/** The order the confirmation dialog shows, with the server's fee preview once it arrives. */
private class SpotTicket(
    val side: String,
    val type: String,
    val price: String,
    val amount: String,
    val total: String,
    val stop: String,
    val draft: SpotPreviewDraft,
)

/**
 * The Trade tab: the pair header, order book, buy/sell form with its fee preview, open orders and
 * recent fills, the first-trade questions and a full chart page. [pairUrl] names the pair to show
 * (e.g. "BTC_USDT"); choosing another reports it through [onPairUrlChanged].
 */
@Composable
fun WebSpotScreen(
    spotViewModel: SpotViewModel,
    pairUrl: String,
    onPairUrlChanged: (String) -> Unit,
    onLogin: () -> Unit,
    onDeposit: () -> Unit,
    onRefreshAccount: () -> Unit,
    onLegacyTradeToggle: (Boolean) -> Unit,
    favorites: List<String>,
    onToggleFavorite: (String) -> Unit,
    onConvert: () -> Unit,
    onP2P: () -> Unit,
    onQuickPay: () -> Unit,
) {
    /**
     * Collected with lifecycle awareness, so updates pause while the screen is below the started
     * state. Every read below uses this one snapshot.
     */
    val state = spotViewModel.state.collectAsStateWithLifecycle().value
    LaunchedEffect(spotViewModel) {
        // Marks the model visible for as long as this screen stays in composition.
        // awaitCancellation suspends until the effect is cancelled, either by leaving composition
        // or by a new view model. The finally block then reports invisible, so each visible(true)
        // is paired with a visible(false).
        spotViewModel.visible(true); try { awaitCancellation() } finally { spotViewModel.visible(false) }
    }
    /**
     * Reselects whenever the incoming pair URL changes. A blank URL leaves the current pair in
     * place.
     */
    LaunchedEffect(pairUrl) { if (pairUrl.isNotBlank()) spotViewModel.select(pairUrl) }
    var side by rememberSaveable { mutableStateOf("buy") }
    var type by rememberSaveable { mutableStateOf("limit") }
    /**
     * Keyed on state.symbol, so price, amount, total and stop reset to empty whenever the pair
     * changes. Side and type above are not keyed and carry over.
     */
    var price by rememberSaveable(state.symbol) { mutableStateOf("") }
    var amount by rememberSaveable(state.symbol) { mutableStateOf("") }
    var total by rememberSaveable(state.symbol) { mutableStateOf("") }
    var stop by rememberSaveable(state.symbol) { mutableStateOf("") }
    /**
     * Kept only in memory, so the slider returns to 0 on a pair change or when the screen is
     * recreated.
     */
    var share by remember(state.symbol) { mutableFloatStateOf(0f) }
    var chartPage by rememberSaveable { mutableStateOf(false) }
    var pairSearch by remember { mutableStateOf(false) }
    var accountSheet by remember { mutableStateOf(false) }
    var questions by remember { mutableStateOf(false) }
    var ticket by remember { mutableStateOf<SpotTicket?>(null) }
    /**
     * A market buy is entered as a quote-currency total rather than a base amount. This changes
     * which field is shown, the slider maths and how review() derives the quantity.
     */
    val marketBuy = type == "market" && side == "buy"
    /**
     * Buying spends the quote balance and selling spends the base balance. This is the same
     * mapping the account sheet uses.
     */
    val available = state.balances?.money(if (side == "buy") "toBalance" else "fromBalance")
    /**
     * The quantity step is the pair's lotSize when it is positive. Otherwise it is one unit in the
     * last allowed amount decimal, so amountDecimal 4 gives 0.0001. A missing pair or field falls
     * back to 8 decimals, and the count is clamped to 0..18.
     */
    val lot = state.pair?.money("lotSize")?.takeIf { it.signum() > 0 }
        ?: BigDecimal.ONE.movePointLeft(state.pair?.optInt("amountDecimal", 8)?.coerceIn(0, 18) ?: 8)
    // Clears the form once an order is accepted. The last count seen is saved, so a recreated
    // screen does not treat it as new.
    var seenSubmission by rememberSaveable { mutableIntStateOf(state.successfulSubmission) }
    LaunchedEffect(state.successfulSubmission) {
        // Only a count above zero that differs from the saved one clears amount, total and the
        // slider. Price and stop are kept for the next order.
        if (state.successfulSubmission > 0 && state.successfulSubmission != seenSubmission) { amount = ""; total = ""; share = 0f }
        seenSubmission = state.successfulSubmission
    }

    /**
     * Builds the order from the form. Market orders are priced at the model's reference price for
     * the current side. For other types, a price that does not parse counts as zero.
     */
    fun review() {
        val orderPrice = if (type == "market") spotMarketReferencePrice(state, side) else price.toBigDecimalOrNull() ?: BigDecimal.ZERO
        // For a market buy, the quantity is the total divided by that price, truncated to the
        // lot's decimal places. For example, total 100 at 30000 with lot 0.0001 gives 0.0033.
        // Without a positive price the quantity is empty.
        val quantity = if (marketBuy) {
            total.toBigDecimalOrNull()?.takeIf { orderPrice.signum() > 0 }
                ?.divide(orderPrice, lot.scale().coerceAtLeast(0), RoundingMode.DOWN)?.toPlainString().orEmpty()
        } else amount
        // Blank or unparsable fields are checked as zero, so spotTicketError always receives
        // numbers even when the user typed nothing.
        val problem = spotTicketError(
            state, side, type, orderPrice, quantity.toBigDecimalOrNull() ?: BigDecimal.ZERO,
            total.toBigDecimalOrNull() ?: BigDecimal.ZERO, stop.toBigDecimalOrNull() ?: BigDecimal.ZERO,
        )
        // An order the ticket rules refuse goes to submit, which reports the refusal without
        // sending anything; a valid one is previewed first.
        if (problem != null) {
            // Sends the raw price field, the derived quantity and an empty accepted-pricing
            // string.
            spotViewModel.submit(side, type, price, quantity, total, stop, "")
        } else {
            // The preview gets the reference price for market orders and the typed price
            // otherwise. The ticket itself keeps the raw price field, which submit receives later.
            val shown = if (type == "market") orderPrice.toPlainString() else price
            // Setting ticket opens SpotConfirmDialog below. The draft carries the stop only for
            // stop orders and "0" for every other type.
            ticket = SpotTicket(
                side, type, price, quantity, total, stop,
                SpotPreviewDraft(state.pairId, side, type, quantity, shown, if (type == "stop") stop else "0"),
            )
        }
    }

    /**
     * The early return means nothing else on this screen is drawn while the chart is open,
     * including the dialogs further down. Choosing Buy or Sell on the chart sets side and closes
     * it.
     */
    if (chartPage) {
        SpotChartPage(
            state = state,
            onBack = { chartPage = false },
            onInterval = spotViewModel::interval,
            onOlder = spotViewModel::olderHistory,
            onRefresh = spotViewModel::refreshNow,
            onTrade = { side = it; chartPage = false },
        )
        return
    }

    LazyColumn(
        Modifier.testTag("spot-screen"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Spot", Modifier.padding(horizontal = 12.dp), color = gold, style = MaterialTheme.typography.labelLarge)
                TextButton(onConvert, content = ComposableSingletonsWebSpotScreen.convertLabel)
                TextButton(onP2P, content = ComposableSingletonsWebSpotScreen.p2pLabel)
                Spacer(Modifier.weight(1f))
                IconButton(onQuickPay, content = ComposableSingletonsWebSpotScreen.servicesIcon)
                IconButton({ chartPage = true }, content = ComposableSingletonsWebSpotScreen.chartIcon)
                IconButton({ accountSheet = true }, content = ComposableSingletonsWebSpotScreen.accountIcon)
            }
        }
        // Tapping the pair opens the search sheet. The star shows, and toggles, whether the
        // current symbol is in favorites.
        item { SpotPairHeader(state, state.symbol in favorites, { pairSearch = true }, { onToggleFavorite(state.symbol) }) }
        // Shown while either market data or account data is loading.
        if (state.loading || state.accountLoading) item(content = ComposableSingletonsWebSpotScreen.loadingBar)
        state.error?.let { error ->
            item {
                Column {
                StatusNote(error, true)
                // Both labels call refreshNow. The wording only depends on whether any pair data
                // has arrived.
                TextButton(
                    spotViewModel::refreshNow,
                    content = if (state.pair == null) ComposableSingletonsWebSpotScreen.retryLabel
                    else ComposableSingletonsWebSpotScreen.refreshConnectionLabel,
                )
                }
            }
        }
        state.message?.let { message ->
            item {
                Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f).testTag("spot-message"), style = MaterialTheme.typography.bodySmall)
                    IconButton(spotViewModel::clearMessage) { Icon(Icons.Outlined.Close, "Dismiss message", tint = muted) }
                }
                // Shown only while state.uncertain is set. The button tells the model, through
                // reviewedUncertain, that the user has checked their history.
                if (state.uncertain) TextButton(spotViewModel::reviewedUncertain) { Text("I have checked my order history") }
                }
            }
        }
        // Compared with true, so a null value hides the prompt just as false does.
        if (state.signedIn && state.declarationRequired == true) item {
            Column {
                StatusNote("Answer the first-trade questions before your first spot order.")
                TextButton({ questions = true }) { Text("Answer first-trade questions") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1.1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("buy" to positive, "sell" to negative).forEach { (value, color) ->
                            Button(
                                { side = value },
                                Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (side == value) color else MaterialTheme.colorScheme.surfaceVariant,
                                ),
                            ) { Text(value.replaceFirstChar(Char::uppercase)) }
                        }
                    }
                    // The tabs show capitalised labels and write back the lowercased one, which
                    // keeps type as one of limit, market or stop.
                    ChipTabs(listOf("Limit", "Market", "Stop"), type.replaceFirstChar(Char::uppercase)) { type = it.lowercase() }
                    // Stop orders show both stop and price fields. Market orders show neither,
                    // because review() prices them from the reference price.
                    if (type == "stop") SpotField(stop, { stop = it }, "Stop (${state.quote})", "spot-stop")
                    if (type != "market") SpotField(price, { price = it }, "Price (${state.quote})", "spot-price")
                    // Market buys take a quote total. Every other combination takes a base amount.
                    if (marketBuy) SpotField(total, { total = it }, "Total (${state.quote})", "spot-total")
                    else SpotField(amount, { amount = it }, "Amount (${state.base})", "spot-amount")
                    // Fills the form with a share of the available balance, and the slider snaps
                    // to quarters. Market buys get the quote share, truncated to 8 decimals. Sells
                    // get the base share floored to a lot multiple, so 1.2345 with lot 0.01 gives
                    // 1.23. Limit and stop buys divide the quote share by price times lot, so 100
                    // at 30000 with lot 0.0001 gives 33 lots, or 0.0033. A buy without a usable
                    // price leaves the amount unchanged.
                    SpotShareSlider(share) { value ->
                        share = value
                        val part = available?.multiply(BigDecimal(value.toDouble())) ?: BigDecimal.ZERO
                        val at = if (type == "market") spotMarketReferencePrice(state, side) else price.toBigDecimalOrNull()
                        when {
                            marketBuy -> total = part.setScale(8, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                            side == "sell" -> amount = part.divide(lot, 0, RoundingMode.DOWN).multiply(lot).toPlainString()
                            at != null && at.signum() > 0 ->
                                amount = part.divide(at.multiply(lot), 0, RoundingMode.DOWN).multiply(lot).toPlainString()
                        }
                    }
                    if (type != "market") {
                        // For limit and stop orders, shows price times amount. If either field
                        // fails to parse, a dash is shown instead.
                        val gross = price.toBigDecimalOrNull()?.let { p -> amount.toBigDecimalOrNull()?.multiply(p) }
                        Text("Total ${gross?.let { number(it) } ?: "—"} ${state.quote}", color = muted, style = MaterialTheme.typography.labelSmall)
                    }
                    if (state.signedIn) {
                        Text(
                            "Available ${available?.let { number(it) } ?: "—"} ${if (side == "buy") state.quote else state.base}",
                            Modifier.testTag("spot-available"),
                            color = muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Fee rates are shown as the raw strings from the fees object, with a
                        // percent sign appended.
                        state.fees?.let { fees ->
                            Text(
                                "Fees: maker ${fees.optString("makerFee")}% · taker ${fees.optString("takerFee")}%",
                                color = muted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Disabled while state.pending is set, so a new review cannot start until
                        // the model clears it.
                        Button(
                            ::review,
                            Modifier.fillMaxWidth().testTag("spot-submit"),
                            enabled = state.pending == null,
                            colors = ButtonDefaults.buttonColors(containerColor = if (side == "buy") positive else negative),
                        ) { Text("${side.replaceFirstChar(Char::uppercase)} ${state.base}") }
                        TextButton(onDeposit) { Text("Deposit", color = gold) }
                    } else {
                        Button(onLogin, Modifier.fillMaxWidth()) { Text("Log in to trade") }
                    }
                }
                // Tapping a book level copies its price into the price field.
                TradingOrderBook(state, { price = it }, Modifier.weight(0.9f))
            }
        }
        item { SectionHeading("Open orders") }
        // Signed-out users see a login prompt in place of both orders and fills.
        if (!state.signedIn) {
            item { OutlinedButton(onLogin, content = ComposableSingletonsWebSpotScreen.logInToViewOrdersLabel) }
        } else {
            // Regular and stop orders are merged into one list. Each row is keyed by its id and
            // cancels by that same id.
            val open = listOf("activeOrders", "stopOrders").flatMap { state.orders?.optJSONArray(it)?.rows().orEmpty() }
            if (open.isEmpty()) item { Text("No open orders", color = muted, style = MaterialTheme.typography.bodySmall) }
            open.forEach { order -> item(order.optString("id")) { SpotOrderRow(order) { spotViewModel.cancel(order.optString("id")) } } }
            // Only the first ten fills are shown. Their keys carry a fill- prefix so they cannot
            // collide with order ids in the same list.
            val fills = state.orders?.optJSONArray("tradeHistory")?.rows().orEmpty().take(10)
            if (fills.isNotEmpty()) item { SectionHeading("Recent fills") }
            fills.forEach { fill -> item("fill-${fill.optString("id")}") { SpotFillRow(fill) } }
        }
    }

    if (pairSearch) {
        // The query is declared inside this branch, so it starts empty each time the sheet opens.
        // The effect below loads the unfiltered market list on every opening.
        var query by remember { mutableStateOf("") }
        LaunchedEffect(Unit) { spotViewModel.searchMarkets("") }
        ProductDetailSheet("Select market", { pairSearch = false }) {
            // Each keystroke reruns the search, and the list below draws state.markets as the
            // model updates it.
            ProductSearchField(query, { query = it; spotViewModel.searchMarkets(it) }, "Search pairs")
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                state.markets.forEach { market ->
                    ExchangeMarketRow(market, market.symbol in favorites, { onToggleFavorite(market.symbol) }) {
                        // Picking a market closes the sheet, reports the symbol to the host and
                        // also selects it in the model directly.
                        pairSearch = false
                        onPairUrlChanged(market.symbol)
                        spotViewModel.select(market.symbol)
                    }
                }
            }
        }
    }
    if (accountSheet) {
        ProductDetailSheet("Trading account", { accountSheet = false }) {
            if (state.signedIn) {
                // The base line uses fromBalance and the quote line uses toBalance, matching the
                // form's available figure.
                SummaryLine(state.base, state.balances?.money("fromBalance")?.let { number(it) } ?: "—")
                SummaryLine(state.quote, state.balances?.money("toBalance")?.let { number(it) } ?: "—")
                SummaryLine("Account feed", if (state.accountLive) "Live" else "Reconnecting")
                // Refreshes both the host's account data and this model.
                TextButton({ onRefreshAccount(); spotViewModel.refreshNow() }, content = ComposableSingletonsWebSpotScreen.refreshBalancesLabel)
                // Closes the sheet before signing out of the spot model.
                TextButton({ accountSheet = false; spotViewModel.signOut() }, content = ComposableSingletonsWebSpotScreen.disconnectLabel)
            } else {
                Button({ accountSheet = false; onLogin() }) { Text("Log in") }
            }
        }
    }
    /**
     * The dialog closes before the answers are handed to the model.
     */
    if (questions) SpotQuestionsDialog({ questions = false }) { experience, purpose, risk, confirmed ->
        questions = false
        spotViewModel.saveDeclaration(experience, purpose, risk, confirmed)
    }
    /**
     * The ticket is cleared on both cancel and confirm. Confirm submits the fields stored at
     * review time, together with the pricing JSON the dialog accepted.
     */
    ticket?.let { order ->
        SpotConfirmDialog(order, state, spotViewModel, { ticket = null }) { acceptedPricing ->
            ticket = null
            spotViewModel.submit(order.side, order.type, order.price, order.amount, order.total, order.stop, acceptedPricing)
        }
    }
}

@Composable
private fun SpotPairHeader(state: SpotState, favorite: Boolean, onPairs: () -> Unit, onFavorite: () -> Unit) {
    // A price that is not positive is shown as a dash. The colour comes from
    // rememberLivePriceColor, keyed by symbol.
    val last = spotDisplayPrice(state)
    // The change badge appears only when the current symbol is among the loaded markets.
    val market = state.markets.firstOrNull { it.symbol == state.symbol }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.clickable(onClick = onPairs).testTag("spot-pair"), verticalAlignment = Alignment.CenterVertically) {
            Text("${state.base}/${state.quote}", style = MaterialTheme.typography.titleLarge)
            Icon(Icons.Outlined.ArrowDropDown, "Change market")
        }
        Spacer(Modifier.weight(1f))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                if (last.signum() > 0) number(last) else "—",
                color = rememberLivePriceColor(state.symbol, last),
                style = MaterialTheme.typography.titleMedium,
            )
            market?.let { ChangeBadge(it.change) }
        }
        IconButton(onFavorite) {
            Icon(if (favorite) Icons.Outlined.Star else Icons.Outlined.StarBorder, "Favorite ${state.base}/${state.quote}", tint = if (favorite) gold else muted)
        }
    }
}

@Composable
private fun SpotField(value: String, onValue: (String) -> Unit, label: String, tag: String) {
    OutlinedTextField(
        value,
        onValue,
        Modifier.fillMaxWidth().testTag(tag),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SpotShareSlider(share: Float, onShare: (Float) -> Unit) {
    // Three steps between the ends give five positions: 0, 0.25, 0.5, 0.75 and 1.
    Slider(
        share,
        onShare,
        steps = 3,
        track = ComposableSingletonsWebSpotScreen.thinSliderTrack,
    )
}

@Composable
private fun SpotOrderRow(order: JSONObject, onCancel: () -> Unit) {
    SolidCard(Modifier.testTag("spot-order-${order.optString("id")}")) {
        // Colour follows the order's type field, and any value other than buy is drawn in the sell
        // colour.
        val buy = order.optString("type") == "buy"
        Text(
            "${order.optString("pairName").replace('_', '/')} · ${order.optString("type").uppercase()} · ${order.optString("orderType")}",
            color = if (buy) positive else negative,
            style = MaterialTheme.typography.titleSmall,
        )
        SummaryLine("Price", number(order.money("price")))
        // The stop price is listed only for stop orders.
        if (order.optString("orderType") == "stop") SummaryLine("Stop", number(order.money("stopPrice")))
        SummaryLine("Filled / amount", "${number(order.money("filledAmount"))} / ${number(order.money("amount"))}")
        // The estimated receipt line appears only when spotReceipt returns one. Its fee goes in
        // the secondary text.
        spotReceipt(order, false)?.let { SummaryLine("You receive (est.)", "${number(it.net)} ${it.currency}", it.fee?.let { fee -> "Fee ${number(fee)}" }) }
        TextButton(onCancel, content = ComposableSingletonsWebSpotScreen.cancelOrderLabel)
    }
}

@Composable
private fun SpotFillRow(fill: JSONObject) {
    val receipt = spotReceipt(fill, true)
    SummaryLine(
        "${fill.optString("type").uppercase()} ${number(fill.money("filledAmount"))} @ ${number(fill.money("price"))}",
        receipt?.let { "${number(it.net)} ${it.currency}" } ?: "—",
        receipt?.let { listOfNotNull(it.fee?.let { fee -> "Fee ${number(fee)}" }, it.tds?.takeIf { tds -> tds.signum() > 0 }?.let { tds -> "TDS ${number(tds)}" }).joinToString(" · ") },
    )
}

@Composable
private fun SpotConfirmDialog(
    order: SpotTicket,
    state: SpotState,
    model: SpotViewModel,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var preview by remember { mutableStateOf<JSONObject?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Fetches the fee preview once per ticket. Cancellation is rethrown, so closing the dialog
    // ends the request rather than showing it as a failure. Any other error shows its message, or
    // the fixed fallback when the message is null.
    LaunchedEffect(order) {
        try {
            preview = model.preview(order.draft)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure = error.message ?: "Fee preview unavailable. Retry."
        }
    }
    // buyPricing may be absent from the preview. In that case confirm passes an empty string, just
    // as review() does for refused orders.
    val pricing = preview?.optJSONObject("buyPricing")
    // Confirm stays disabled until a preview arrives, so after a failed preview only Cancel is
    // usable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button({ onConfirm(pricing?.toString().orEmpty()) }, Modifier.testTag("spot-confirm"), enabled = preview != null,
                content = ComposableSingletonsWebSpotScreen.confirmOrderLabel)
        },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsWebSpotScreen.cancelLabel) },
        title = { Text("${order.side.replaceFirstChar(Char::uppercase)} ${state.base} · ${order.type.replaceFirstChar(Char::uppercase)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (order.type == "stop") SummaryLine("Stop", order.stop)
                // Market orders show the word Market rather than the stored price field.
                SummaryLine("Price", if (order.type == "market") "Market" else order.price)
                SummaryLine("Amount", "${order.amount} ${state.base}")
                // Total is listed only when the stored total field is not blank.
                if (order.total.isNotBlank()) SummaryLine("Total", "${order.total} ${state.quote}")
                failure?.let { StatusNote(it, true) }
                // The waiting text shows only while neither a preview nor a failure has arrived.
                if (preview == null && failure == null) Text("Estimating fees…", color = muted)
                preview?.let { spotReceipt(it, false) }?.let { receipt ->
                    receipt.fee?.let { SummaryLine("Trading fee", "${number(it)} ${receipt.currency}") }
                    receipt.tds?.takeIf { it.signum() > 0 }?.let { SummaryLine("TDS", "${number(it)} ${receipt.currency}") }
                    SummaryLine("You receive (est.)", "${number(receipt.net)} ${receipt.currency}")
                }
                // The pricing review gets the ticket amount and the price sent to the preview.
                // Each is read as zero if it fails to parse.
                pricing?.let {
                    Text(
                        spotBuyPricingReview(it, order.amount.toBigDecimalOrNull() ?: BigDecimal.ZERO, order.draft.price.toBigDecimalOrNull() ?: BigDecimal.ZERO),
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

@Composable
private fun SpotQuestionsDialog(onDismiss: () -> Unit, onSave: (String, String, Boolean, Boolean) -> Unit) {
    // Answers are saveable, so they survive recreation while the dialog is open.
    var experience by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var risk by rememberSaveable { mutableStateOf(false) }
    var confirmed by rememberSaveable { mutableStateOf(false) }
    // Save is enabled only when both choices are made and both boxes are ticked.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsWebSpotScreen.firstTradeTitle,
        confirmButton = {
            Button({ onSave(experience, purpose, risk, confirmed) }, enabled = experience.isNotBlank() && purpose.isNotBlank() && risk && confirmed) {
                Text("Save answers")
            }
        },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsWebSpotScreen.backLabel) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Trading experience", style = MaterialTheme.typography.labelMedium)
                SpotChoices(listOf("None", "Under 1 year", "1-3 years", "Over 3 years"), experience) { experience = it }
                ComposableSingletonsWebSpotScreen.tradingPurposeLabel()
                SpotChoices(listOf("Long-term investment", "Active trading", "Payments", "Other"), purpose) { purpose = it }
                SpotCheck(risk, { risk = it }, "I understand crypto prices are volatile and I may lose money.")
                SpotCheck(confirmed, { confirmed = it }, "My answers are accurate.")
            }
        },
    )
}

@Composable
private fun SpotChoices(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Both the row and its radio button select the option, so the whole line responds to a tap.
    options.forEach { option ->
        Row(Modifier.fillMaxWidth().clickable { onSelect(option) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected == option, { onSelect(option) })
            Text(option, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun SpotCheck(checked: Boolean, onChecked: (Boolean) -> Unit, text: String) {
    // Tapping the row flips the current value, while the checkbox reports its own new value.
    Row(Modifier.clickable { onChecked(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onChecked)
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/** The full chart: intervals, zoom, older history, pair information and a way back to the form. */
@Composable
private fun SpotChartPage(
    state: SpotState,
    onBack: () -> Unit,
    onInterval: (String) -> Unit,
    onOlder: () -> Unit,
    onRefresh: () -> Unit,
    onTrade: (String) -> Unit,
) {
    // The number of candles passed to the chart. Zoom halves or doubles it within 24..160, so
    // zooming in goes 64, 32, 24 and zooming out goes 64, 128, 160.
    var visibleCount by rememberSaveable { mutableIntStateOf(64) }
    // Incremented by the Latest button and passed to the chart as resetKey.
    var resetKey by rememberSaveable { mutableIntStateOf(0) }
    var intervals by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp).testTag("spot-chart-page"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = SpotChartPageSingletons.backIcon)
            Text("${state.base}/${state.quote} · ${state.interval}", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton({ info = true }, content = SpotChartPageSingletons.infoText)
            Box {
                TextButton({ intervals = true }, content = SpotChartPageSingletons.moreButtonContent)
                DropdownMenu(intervals, { intervals = false }) {
                    // Picking an interval closes the menu and requests that interval. The current
                    // interval is drawn in gold.
                    listOf("1m", "5m", "15m", "30m", "1h", "4h", "1d", "1w", "1M").forEach { value ->
                        DropdownMenuItem({ Text(value, color = if (value == state.interval) gold else Color.Unspecified) }, { intervals = false; onInterval(value) })
                    }
                }
            }
            IconButton(onRefresh, content = SpotChartPageSingletons.refreshIcon)
        }
        state.chartError?.let {
            StatusNote(it, true)
            // Retry requests the current interval again.
            TextButton({ onInterval(state.interval) }, content = SpotChartPageSingletons.retryText)
        }
        // priceDecimals comes from tickSize with trailing zeros removed, so 0.0100 gives 2. A
        // tickSize of 10 has scale -1 and is clamped to 0, and a missing pair gives 8. Older
        // history is offered only when the chart reports more stored candles and no history load
        // is running.
        WebStyleSpotChart(
            candles = spotDisplayCandles(state),
            expanded = true,
            line = false,
            showVolume = true,
            visibleCount = visibleCount,
            resetKey = resetKey,
            priceDecimals = state.pair?.money("tickSize")?.stripTrailingZeros()?.scale()?.coerceIn(0, 18) ?: 8,
            hasOlder = state.chart?.hasMoreStored == true && !state.historyLoading,
            onOlder = onOlder,
        )
        // A history error is shown as a button that retries loading older candles.
        state.historyError?.let { TextButton(onOlder) { Text(it) } }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ visibleCount = (visibleCount / 2).coerceAtLeast(24) }, content = SpotChartPageSingletons.zoomInIcon)
            IconButton({ visibleCount = (visibleCount * 2).coerceAtMost(160) }, content = SpotChartPageSingletons.zoomOutIcon)
            TextButton({ resetKey++ }, content = SpotChartPageSingletons.latestText)
            Spacer(Modifier.weight(1f))
            // Buy and Sell leave the chart and set the form's side through onTrade.
            Button({ onTrade("buy") }, colors = ButtonDefaults.buttonColors(containerColor = positive), content = SpotChartPageSingletons.buyText)
            Spacer(Modifier.size(8.dp))
            Button({ onTrade("sell") }, colors = ButtonDefaults.buttonColors(containerColor = negative), content = SpotChartPageSingletons.sellText)
        }
    }
    if (info) {
        AlertDialog(
            onDismissRequest = { info = false },
            confirmButton = { TextButton({ info = false }, content = SpotChartPageSingletons.doneText) },
            title = { Text("${state.base}/${state.quote}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the raw pair strings. The minimum order is labelled in the quote
                    // currency.
                    SummaryLine("Tick size", state.pair?.optString("tickSize") ?: "—")
                    SummaryLine("Quantity step", state.pair?.optString("lotSize") ?: "—")
                    SummaryLine("Minimum order", "${state.pair?.optString("minTrade") ?: "—"} ${state.quote}")
                    // When no chart is loaded, the count shows 0.
                    SummaryLine("Candles", "${state.chart?.candles?.size ?: 0}")
                }
            },
        )
    }
}

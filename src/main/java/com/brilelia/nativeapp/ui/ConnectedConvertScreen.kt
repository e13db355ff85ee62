/*
 * Renders a conversion screen where a logged-in user swaps one asset for another, either at a
 * server quote (Market) or as a target-rate order (Limit), and sees recent conversions and open
 * orders, which can be cancelled. Server data comes from the view model's state flow, while the
 * user's inputs live in local saveable state. Buttons call quote, execute, limit, cancel,
 * clearQuote and refresh on the model. The three confirmation dialogs are drawn after the list,
 * driven by local flags. Changing any input closes every pending confirmation, and editing the
 * pair, amount or mode also drops the current quote.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilelia.nativeapp.feature.convert.ConvertViewModel
import com.brilelia.nativeapp.feature.convert.convertAssetIcons
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

import kotlinx.coroutines.delay

/**
 * Shows only the heading and a login button until isAuthenticated is true. onStart is passed
 * through to the shared funding heading.
 */
@Composable
fun ConnectedConvertScreen(
    model: ConvertViewModel,
    isAuthenticated: Boolean,
    onBack: () -> Unit,
    onAuth: () -> Unit,
    onStart: () -> Unit
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Inputs use rememberSaveable, so they survive configuration changes. The pair starts as USDT
    // to BTC.
    var from by rememberSaveable { mutableStateOf("USDT") }
    var to by rememberSaveable { mutableStateOf("BTC") }
    var amount by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf("Market") }
    var limitPrice by rememberSaveable { mutableStateOf("") }
    // Dialog flags use plain remember, so an open confirmation is not restored after the activity
    // is recreated.
    var confirmingLimit by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var cancellingId by remember { mutableStateOf<String?>(null) }
    // Holds server-clock milliseconds. Quote expiry is compared against this value rather than the
    // device clock.
    val now = remember { mutableLongStateOf(SpotServerClock.now()) }
    // Keyed on the auth flag, so data loads on entry and again when the user becomes
    // authenticated.
    LaunchedEffect(isAuthenticated) { if (isAuthenticated) model.refresh() }
    // Ticks the quote countdown while a quote is open.
    LaunchedEffect(state.quote?.id) {
        // A new quote id closes any open confirm dialog, so the dialog never signs a quote other
        // than the one on screen.
        confirming = false
        // The delegated state is re-read on each pass, so the loop ends once the quote is cleared.
        // The effect also restarts whenever the id changes.
        while (state.quote != null) {
            now.longValue = SpotServerClock.now()
            // A half-second tick keeps the whole-second countdown close to the real remaining
            // time.
            delay(500)
        }
    }
    // Any edit to pair, amount, price or mode closes both confirmation dialogs before they can
    // submit outdated values.
    LaunchedEffect(from, to, amount, limitPrice, mode) {
        confirming = false
        confirmingLimit = false
    }
    val assetIcons = remember(state.pairs) { state.pairs.convertAssetIcons() }
    // Lists every asset on either side of any pair, without duplicates and sorted. For example,
    // pairs USDT→BTC and ETH→USDT give [BTC, ETH, USDT].
    val pairs = state.pairs.flatMap { listOf(it.from, it.to) }.distinct().sorted()
    // Pairs count in both directions. With the pairs above and from = USDT, targets are [BTC,
    // ETH].
    val targets = state.pairs.filter { it.from == from || it.to == from }
        .map { if (it.from == from) it.to else it.from }.distinct().sorted()
    LazyColumn(
        Modifier.imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        fundingHeading(
            "Convert",
            onBack,
            model::refresh,
            state.busy,
            onStart
        )
        if (!isAuthenticated) item {
            Button(onAuth) { Text("Log in") }
        } else {
            if (state.busy) item {
                Text("Loading…", color = muted)
            }
            state.error?.let { item { StatusNote(it, true) } }
            state.notice?.let { item { Text(it, color = gold) } }
            // While the last result is uncertain, the whole form is hidden. Marking the history as
            // reviewed happens before the refresh.
            if (state.uncertain) {
                item {
                    StatusNote("The last conversion result is uncertain. Refresh before trying again.", true)
                }
                item {
                    OutlinedButton({ model.reviewedHistory(); model.refresh() }) { Text("Refresh") }
                }
            } else if (pairs.isNotEmpty()) {
                item {
                    // Switching mode drops any quote, so a market quote cannot stay visible in
                    // Limit mode.
                    ChipTabs(listOf("Market", "Limit"), mode) {
                        mode = it
                        model.clearQuote()
                    }
                }
                item {
                    SolidCard {
                        val pairOptions = pairs.map { it to it }
                        NativeChoice("From", from, pairOptions, { asset ->
                            CoinMark(asset, iconUrl = assetIcons[asset].orEmpty())
                        }) { from = it; to = ""; model.clearQuote() }
                        val targetOptions = targets.map { it to it }
                        NativeChoice("To", to, targetOptions, { asset ->
                            CoinMark(asset, iconUrl = assetIcons[asset].orEmpty())
                        }) { to = it; model.clearQuote() }
                    }
                }
                item {
                    AccountField("Amount ($from)", amount, {
                        // The raw text passes through decimalInput before it is stored. Any
                        // existing quote no longer matches, so it is cleared.
                        amount = decimalInput(it)
                        model.clearQuote()
                    }, "convert-amount", keyboardType = KeyboardType.Decimal)
                }
                if (mode == "Limit") item {
                    AccountField("When 1 $to is worth ($from)", limitPrice, {
                        // Editing the price does not clear the quote, but the input-keyed effect
                        // still closes any open dialog.
                        limitPrice = decimalInput(it)
                    }, "convert-limit-price", keyboardType = KeyboardType.Decimal)
                }
                if (mode == "Limit") {
                    item {
                        Text("The order executes when the market reaches your target rate.", color = muted)
                    }
                    item {
                        // Amount and price must both parse as strictly positive decimals. For
                        // example, "0", "-1" or "" leave the button disabled.
                        Button(
                            { confirmingLimit = true },
                            Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            enabled = !state.busy &&
                                to in targets &&
                                amount.toBigDecimalOrNull()?.signum() == 1 &&
                                limitPrice.toBigDecimalOrNull()?.signum() == 1
                        ) { Text("Review limit order") }
                    }
                }
                if (mode == "Market") item {
                    Button(
                        { model.quote(from, to, amount) },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !state.busy &&
                            to in targets &&
                            amount.toBigDecimalOrNull()?.signum() == 1
                    ) { Text("Get quote") }
                }
                state.quote?.let { quote ->
                    item {
                        SolidCard {
                            Text(
                                "Receive ${quote.receive} ${quote.to}",
                                style = MaterialTheme.typography.titleLarge
                            )
                            Text("Fee: ${quote.fee} ${quote.to} · Tax: ${quote.tax} ${quote.to}", color = muted)
                            // Rounds remaining time up to whole seconds. For example, 1500 ms
                            // gives (1500+999)/1000 = 2, 1 ms gives 1, and an expired quote gives
                            // 0.
                            val seconds = ((quote.expiresAt - now.longValue)
                                .coerceAtLeast(0L) + 999L) / 1000L
                            Text("Quote expires in ${seconds}s", color = gold)
                            // Disabled once the ticking clock passes expiresAt, so an expired
                            // quote cannot be reviewed.
                            Button(
                                { confirming = true },
                                enabled = !state.busy && quote.expiresAt > now.longValue
                            ) {
                                Text("Review and sign conversion")
                            }
                        }
                    }
                }
            } else if (!state.busy && state.error == null) item {
                StatusNote("No conversion pairs are available.", true)
            }
            if (state.history.isNotEmpty()) {
                item { Text("Recent conversions") }
                // Shows at most the first three history entries. Missing JSON fields render as
                // empty strings through optString.
                state.history.take(3).forEach { entry ->
                    item(key = "convert-history-${entry.optString("id")}") {
                        SolidCard {
                            Text(entry.optString("asset"))
                            Text(
                                "${entry.optString("amount")} · ${entry.optString("status")}",
                                color = muted
                            )
                            Text(
                                displayEventDate(entry.optString("date")),
                                color = muted,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
            if (state.activeOrders.isNotEmpty()) {
                item { Text("Open conversion orders") }
                for (order in state.activeOrders) item {
                    SolidCard {
                        // Falls back from "pair" to "pairName", then to a fixed label.
                        Text(
                            order.optString(
                                "pair",
                                order.optString("pairName", "Conversion order")
                            )
                        )
                        // Quantity falls back to "requestAmount" when "quantity" is absent.
                        Text(
                            "${order.optString("quantity", order.optString("requestAmount"))} " +
                                "${order.optString("from")} → ${order.optString("convertedTo")} ${order.optString("to")} · ${order.optString("status")}",
                            color = muted
                        )
                        Text(
                            "Target rate: ${order.optString("conversionRate")} · " +
                                "Expires ${order.optString("maturityTime")}",
                            color = muted
                        )
                        // The id comes from "id" or "_id". A blank id disables cancelling.
                        val orderId = order.optString("id", order.optString("_id"))
                        TextButton(
                            { cancellingId = orderId },
                            enabled = !state.busy && orderId.isNotBlank()
                        ) { Text("Cancel order") }
                    }
                }
            }
        }
    }
    // The dialog shows only while both the flag and a quote exist, so clearing the quote hides it.
    // execute takes no arguments and acts on the model's own quote.
    if (confirming) state.quote?.let { quote ->
        AlertDialog(
            onDismissRequest = { confirming = false }, confirmButton = {
            TextButton(onClick = { confirming = false; model.execute() }, enabled = quote.expiresAt > now.longValue) {
                Text(
                    "Sign and convert"
                )
            }
        }, dismissButton = {
            TextButton(
                { confirming = false }) { Text("Cancel") }
        }, title = {
            Text("Confirm conversion")
        }, text = {
            Text(
                "Convert ${quote.amount} ${quote.from} to ${quote.receive} ${quote.to}? " +
                    "The displayed fee and tax are included."
            )
        }
        )
    }
    // Submits the current local inputs. The button is re-disabled while busy or while the last
    // result is uncertain.
    if (confirmingLimit) AlertDialog(
        onDismissRequest = { confirmingLimit = false }, confirmButton = {
        TextButton(
            onClick = {
                confirmingLimit = false
                model.limit(from, to, amount, limitPrice)
            }, enabled = !state.busy && !state.uncertain
        ) { Text("Sign and place order") }
    }, dismissButton = {
        TextButton({ confirmingLimit = false }) {
            Text("Cancel")
        }
    }, title = {
        Text("Confirm limit order")
    }, text = {
        Text("Reserve $amount $from. Target: 1 $to = $limitPrice $from. The server determines fees, execution and expiry.")
    }
    )
    // A non-null id opens the dialog. Confirming clears the id before calling cancel, so the
    // dialog closes at once.
    cancellingId?.let { orderId ->
        AlertDialog(
            onDismissRequest = { cancellingId = null }, confirmButton = {
            TextButton(onClick = { cancellingId = null; model.cancel(orderId) }) {
                Text("Sign and cancel")
            }
        }, dismissButton = {
            TextButton(
                { cancellingId = null }) { Text("Keep order") }
        }, title = {
            Text("Cancel this order?")
        })
    }
}

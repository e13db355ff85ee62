/*
 * Renders the Express buy/sell journey from the state that ExpressViewModel exposes. The user
 * picks a pair, a side, an amount unit and an amount, then requests live offers and reviews one of
 * them in a confirmation dialog whose confirm button calls submit on the model. The form fields
 * are held with rememberSaveable, but the quote waiting for confirmation is held only with
 * remember. Editing any quote input clears that pending quote and calls invalidate on the model.
 * Every button that can start a quote or an order is disabled while the model is busy or an
 * earlier outcome is uncertain.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.services.ExpressViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

import org.json.JSONObject

@Composable
fun ConnectedExpressScreen(model: ExpressViewModel, onBack: () -> Unit, onSubmit: (String?) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    var pair by rememberSaveable { mutableStateOf("") }
    var side by rememberSaveable { mutableStateOf("buy") }
    var amountIn by rememberSaveable { mutableStateOf("fiat") }
    var amount by rememberSaveable { mutableStateOf("") }
    var receiveAccountId by rememberSaveable { mutableStateOf("") }
    // Held in plain remember rather than rememberSaveable, so recreating the screen drops an open
    // confirmation dialog.
    var confirmQuote by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so refresh runs once when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // Also runs on first composition. Any change to pair, side, unit or amount closes the dialog,
    // so a confirmation never shows a quote fetched for different inputs. receiveAccountId is not
    // a key, so picking an account keeps the quotes.
    LaunchedEffect(pair, side, amountIn, amount) { confirmQuote = null; model.invalidate() }
    // This is false while a request is running or an outcome is unknown, and the quote, review and
    // create-order buttons all depend on it.
    val mutating = !state.busy && !state.uncertain

    // One scroller for the whole journey.
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        detailHeading("Express buy / sell", null, onBack)
        item { JourneyActions(model::refresh, state.busy, { onSubmit(null) }, "Orders") }
        if (state.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.error?.let { item { StatusNote(it, error = true) } }
        if (state.uncertain) item {
            StatusNote("The order outcome is unknown. Check P2P orders before trying again.", error = true)
            TextButton(model::reviewed) { Text("Review latest orders") }
        }
        item {
            // The stored value keeps the underscore, for example "AAA_BBB" is shown as "AAA/BBB".
            // Lines below split the pair at that underscore.
            NativeChoice("Pair", pair, state.markets.map { it to it.replace('_', '/') }) { pair = it }
        }
        item {
            // side is kept in lowercase because the code compares it against "buy" and "sell". The
            // tab label is capitalised, so "sell" is shown as "Sell", and tapping "Buy" stores
            // "buy".
            ChipTabs(listOf("Buy", "Sell"), side.replaceFirstChar { it.uppercase() }, { side = it.lowercase() })
        }
        item {
            NativeChoice(
                "Amount in", amountIn, listOf("fiat" to "Fiat", "crypto" to "Crypto"),
            ) { amountIn = it }
        }
        item {
            AccountField("Amount", amount, { amount = decimalInput(it) }, "express-amount",
                keyboardType = KeyboardType.Decimal)
        }
        item {
            Button(
                { model.quote(pair, side, amount, amountIn) }, Modifier.fillMaxWidth(),
                enabled = mutating && pair.isNotBlank() && amount.toBigDecimalOrNull()?.signum() == 1,
            ) { Text("Get live offers") }
        }
        state.notice?.let { item { StatusNote(it) } }
        state.orderNo?.let { item {
            SolidCard { Text("Order #$it created", color = gold); Button({ onSubmit(it) }) { Text("View orders") } }
        } }
        for (quote in state.quotes) item {
            SolidCard {
                Text(quote.optString("paymentMethod"), style = MaterialTheme.typography.titleMedium)
                // The part of the pair before the underscore labels the crypto amount, and the
                // part after it labels the fiat amount. If the pair has no underscore, both labels
                // show the whole pair.
                Text("${quote.optString("cryptoAmount")} ${pair.substringBefore('_')} · ${quote.optString("fiatAmount")} ${pair.substringAfter('_')}")
                Text("Price ${quote.optString("price")} · ${quote.optString("advertiser")} · ${quote.optString("timeLimit")} minutes", color = muted)
                val matching = state.methods.filter {
                    // Each method's type is read from "paymenttype", falling back to
                    // "paymentType". It is compared with the offer's payment method without regard
                    // to case.
                    it.optString("paymenttype", it.optString("paymentType")).equals(quote.optString("paymentMethod"), ignoreCase = true)
                }
                if (side == "sell") {
                    NativeChoice(
                        "Receive payment to", receiveAccountId, matching.map {
                            // Each option's key is "_id", or "id" if that is absent. Its label is
                            // the holder name plus the last four characters of the account number
                            // or UPI id.
                            it.optString("_id", it.optString("id")) to
                                "${it.optString("holderName")} · ${it.optString("accountNo", it.optString("upiId")).takeLast(4)}"
                        },
                    ) { receiveAccountId = it }
                    if (matching.isEmpty()) Text("A verified receiving method matching this offer is required.", color = muted)
                }
                Button(
                    { confirmQuote = quote }, enabled = mutating && (side == "buy" || matching.any {
                        it.optString("_id", it.optString("id")) == receiveAccountId
                    }),
                ) { Text("Review $side") }
            }
        }
        item {
            Text(
                "Northwind needs $10 worth of BNB for order fees. The server checks this reserve before placement; the app never signs.",
                color = muted,
            )
        }
    }

    confirmQuote?.let { quote ->
        AlertDialog(
            onDismissRequest = { confirmQuote = null },
            title = { Text("Confirm Express $side") },
            text = {
                Text(
                    "${quote.optString("cryptoAmount")} ${pair.substringBefore('_')} for " +
                        "${quote.optString("fiatAmount")} ${pair.substringAfter('_')} using " +
                        "${quote.optString("paymentMethod")}. The server checks the current price and offer limits before creating an order.",
                )
            },
            confirmButton = {
                TextButton({ confirmQuote = null; model.submit(quote, receiveAccountId) }, enabled = mutating) {
                    Text("Create order")
                }
            },
            dismissButton = { TextButton({ confirmQuote = null }) { Text("Cancel") } },
        )
    }
}

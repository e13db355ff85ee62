/*
 * Compose pieces and click helpers for a peer-to-peer trading screen: an offer request button, a
 * merchant card, an order placement gate and a trade rating form. They hold no state of their own
 * and work through MutableState holders passed in by the caller. Selecting a merchant, typing an
 * amount and picking a receiving method feed the placement check. Several buttons only set
 * activePanel to a string such as "place" or "feedback" and leave the follow-up to whatever reads
 * that state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

@Composable
private fun LazyItemScope.OfferComposer(
    model: P2pViewModel,
    enabled: Boolean,
    selectedMerchant: MutableState<JSONObject?>,
    amount: MutableState<String>,
    currency: MutableState<String>,
    method: MutableState<String>,
) {
    // Asking for fresh offers clears selectedMerchant so a merchant picked from earlier results is
    // not left selected; the button stays disabled while amountOf(amount) is blank.
    Button(onClick = { model.offers(amountOf(amount), currencyOf(currency), methodOf(method)); selectedMerchant.value = null }, enabled = enabled && amountOf(amount).isNotBlank()) { Text("Show live offers") }
}
@Composable
private fun ColumnScope.MerchantCard(merchant: JSONObject, model: P2pViewModel, amountInput: MutableState<String>, canAsk: Boolean, state: P2pState, selectedMerchant: MutableState<JSONObject?>, currency: MutableState<String>) {
    // Name lookup falls back from "username" to "userName" and finally to the literal "Merchant".
    Text(merchant.optString("username", merchant.optString("userName", "Merchant")), style = MaterialTheme.typography.titleMedium)
    // optString with no default yields an empty string for a missing key, so the profile button
    // appears only when a userId is present.
    merchant.optString("userId").takeIf { it.isNotBlank() }?.let { merchantId ->
        TextButton(onClick = { model.merchant(merchantId) }, enabled = !state.busy) { Text("View profile") }
    }
    Text("Price ${merchant.optString("price")} · ${merchant.optString("minAmt")}–${merchant.optString("maxAmt")} fiat")
    Text("Available ${merchant.optString("usdtPrice")} · ${merchant.optString("timeLimit")} minute payment window", color = muted, style = MaterialTheme.typography.bodySmall)
    // Choosing a merchant empties amountInput so any amount typed for a previous offer is
    // discarded.
    TextButton(onClick = { selectedMerchant.value = merchant; amountInput.value = "" }, enabled = canAsk) { Text("${currencyOf(currency).replaceFirstChar { it.uppercase() }} · review offer") }
}
@Composable
private fun LazyItemScope.PlaceOrderButton(enabled: Boolean, activePanel: MutableState<String>, amountInput: MutableState<String>, currency: MutableState<String>, state: P2pState, selectedMethodId: MutableState<String>) {
    // toBigDecimalOrNull gives null for blank or non-numeric text, for example "abc", which keeps
    // the button disabled.
    val amount = amountInput.value.toBigDecimalOrNull()
    // Anything but a buy order needs one of the user's receiving methods selected.
    val selectedOption = if (currency.value != "buy") state.receivingMethods.any { it.optString("_id", it.optString("id")) == selectedMethodId.value } else true
    // All conditions must hold: "0" or "-5" parse but fail the greater-than-zero test.
    val canPlace = enabled && amount != null && amount > java.math.BigDecimal.ZERO && selectedOption
    Button(onClick = { activePanel.value = "place" }, enabled = canPlace) { Text("Place order") }
}
/**
 * Sets confirming and requests the order's detail by orderNo, then clears detailOrderNo and hides
 * the detail view.
 */
private fun openOrder(model: P2pViewModel, order: JSONObject, confirming: MutableState<Boolean>, detailOrderNo: MutableState<String>, detailVisible: MutableState<Boolean>) {
    confirming.value = true
    model.detail(order.optString("orderNo"))
    detailOrderNo.value = ""
    detailVisible.value = false
}
private fun openMerchant(model: P2pViewModel, merchantId: String?) {
    // The id must be non-null; a null value throws NullPointerException here.
    model.merchant(merchantId!!)
}

// Closes the open confirmation first; only runs the action when nothing is open.
private fun confirmedClick(onClick: () -> Unit, showConfirm: MutableState<Boolean>) {
    if (showConfirm.value) {
        showConfirm.value = false
    } else {
        onClick()
    }
}
@Composable
private fun LazyItemScope.FeedbackSection(rating: MutableState<String>, text: MutableState<String>, canSend: Boolean, activePanel: MutableState<String>) {
    Text("Rate your completed trade", style = MaterialTheme.typography.titleMedium)
    ChipTabs(listOf("positive", "negative"), rating.value) { rating.value = it }
    // Input is cut to its first 1000 characters, so longer pasted text is truncated.
    OutlinedTextField(text.value, { text.value = it.take(1000) }, Modifier.fillMaxWidth().testTag("p2p-feedback"), label = { Text("Optional message") })
    Button(onClick = { activePanel.value = "feedback" }, enabled = canSend) { Text("Submit rating") }
}

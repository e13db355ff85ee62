/*
 * Fills a lazy list with the P2P trading screen, which switches between a list view (Buy and Sell
 * offer tabs plus an Orders tab) and a single-order detail view chosen by detailMode. The caller
 * owns all state and passes in MutableState holders for tabs, filters, form fields and the chosen
 * offer, which these items both read and write. Loading, searching offers, opening an order and
 * chatting call P2pViewModel directly. Creating orders, marking paid, verifying, feedback and
 * appeals only write a colon-joined string into pendingAction, for code watching that state to act
 * on. Most buttons are gated by canAct, and order actions also depend on the order step and the
 * user's role.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.services.P2pUiState
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

// Builds the LazyColumn items of the P2P screen: the header, the tabs, offers
// and orders, and the order detail with feedback, chat and appeals.
internal fun LazyListScope.connectedP2pItems(
    onReceiving: (() -> Unit)?,
    detail: JSONObject?,
    detailMode: MutableState<Boolean>,
    onExit: () -> Unit,
    tab: MutableState<String>,
    side: MutableState<String>,
    offerState: MutableState<JSONObject?>,
    p2p: State<P2pUiState>,
    model: P2pViewModel,
    pairFilter: MutableState<String>,
    fiatFilter: MutableState<String>,
    canAct: Boolean,
    cryptoQty: MutableState<String>,
    receivingChoice: MutableState<String>,
    pendingAction: MutableState<String>,
    bank: MutableState<String>,
    verified: MutableState<Boolean>,
    isBuyer: Boolean,
    step: Int,
    isSeller: Boolean,
    orderNo: String,
    isActive: Boolean,
    feedbackRating: MutableState<String>,
    feedbackComment: MutableState<String>,
    utr: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    chatText: MutableState<String>,
) {
                // Back first leaves the detail view and calls onExit only when already on the
                // list, so backing out of an order returns to the list instead of leaving the
                // screen.
                detailHeading(if (detailMode.value) "P2P order" else "P2P trading", onBack = {
                    if (detailMode.value) { detailMode.value = false } else onExit()
                })
                if (!detailMode.value) item {
                    // The highlighted chip is derived rather than stored: on the Offers tab it is
                    // built from side, so side "buy" highlights "Buy", and on the Orders tab it is
                    // "Orders".
                    ChipTabs(listOf("Buy", "Sell", "Orders"), when (tab.value) {
                        "Orders" -> "Orders"
                        else -> side.value.replaceFirstChar { it.uppercase() }
                    }) { value ->
                        if (value == "Orders") tab.value = "Orders" else {
                            // Choosing Buy or Sell maps to tab "Offers" plus a lowercase side. It
                            // also clears offerState, because an offer picked for the other side
                            // would otherwise keep its order form on screen.
                            tab.value = "Offers"
                            side.value = value.lowercase()
                            offerState.value = null
                        }
                    }
                }
                // The load and refresh actions appear only in the list view, not in the order
                // detail.
                if (!detailMode.value) item { JourneyActions(model::load, p2p.value.busy, model::refresh, "My ads") }
                // This link shows only on the Orders tab of the list view, and only when the
                // caller supplied a callback.
                if (!detailMode.value && onReceiving != null && tab.value == "Orders") item {
                    NavigationRow("Receiving methods", onReceiving, "Manage bank and UPI details")
                }
                // The spinner is not tied to detailMode, so it shows in both views whenever the
                // model reports busy.
                if (p2p.value.busy) item {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        androidx.compose.material3.CircularProgressIndicator()
                    }
                }
                p2p.value.error?.let { item { StatusNote(it, true) } }
                p2p.value.message?.let { item { Text(it, color = gold) } }
                // When a request's outcome is unknown, the warning and a retry button share one
                // item so the user refreshes before resubmitting.
                if (p2p.value.uncertain) item { StatusNote("Request outcome is unknown. Refresh your order before submitting again.", true); TextButton(model::retry) { Text("Refresh now") } }

                if (tab.value == "Offers" && !detailMode.value) {
                    // Choice keys are the raw pair values, and labels swap underscores for
                    // slashes, so "X_Y" displays as "X/Y". Changing the pair clears the chosen
                    // offer.
                    item { NativeChoice("Pair", pairFilter.value, p2p.value.pairs.map { it.optString("pair") to it.optString("pair").replace('_', '/') }) { pairFilter.value = it; offerState.value = null } }
                    // Each edit passes through decimalInput before it is stored in fiatFilter.
                    item { AccountField("Fiat amount filter (optional)", fiatFilter.value, { fiatFilter.value = decimalInput(it) }, "p2p-filter", keyboardType = KeyboardType.Decimal) }
                    item { SearchOffersButton(model, pairFilter, side, fiatFilter, canAct, offerState) }
                    // Offer cards have no item key, so list identity follows position.
                    items(p2p.value.offers) { offer ->
                        SolidCard {
                            OfferCardContent(offer, model, cryptoQty, canAct, p2p, offerState, side)
                        }
                    }
                    // The order form below the offers appears only after an offer has been chosen
                    // with its card button.
                    offerState.value?.let { offer ->
                        if (side.value == "sell") {
                            item {
                                // Each method id falls back from "_id" to "id". The label joins
                                // type, holder and the last four characters of accountNo, or of
                                // upiId when accountNo is missing, so accountNo "123456789" ends
                                // in "6789".
                                NativeChoice("Your verified receiving method", receivingChoice.value, p2p.value.receivingMethods.map { account ->
                                    val id = account.optString("_id", account.optString("id"))
                                    val label = "${account.optString("paymenttype")} · ${account.optString("holderName")} · ${account.optString("accountNo", account.optString("upiId")).takeLast(4)}"
                                    id to label
                                }) { receivingChoice.value = it }
                            }
                            // The empty warning is added beside the choice, which still renders
                            // with no options.
                            if (p2p.value.receivingMethods.isEmpty()) item { EmptyCard("No verified receiving method available for this pair.") }
                        }
                        item { AccountField("Crypto quantity", cryptoQty.value, { cryptoQty.value = decimalInput(it) }, "p2p-quantity", keyboardType = KeyboardType.Decimal) }
                        item { CreateOrderButton(canAct, pendingAction, cryptoQty, side, p2p, receivingChoice) }
                    }
                }

                if (tab.value == "Orders" && !detailMode.value) {
                    // The empty note is suppressed while busy, so it does not appear during a load
                    // that may still return orders.
                    if (p2p.value.orders.isEmpty() && !p2p.value.busy) item { EmptyCard("No P2P orders have been returned for this signed-in user. Sensitive fields are hidden until you open a specific order.") }
                    // Items are keyed by orderNo, so these keys must be unique in the list.
                    // Opening an order resets bank and verified so the previous order's payment
                    // choice and checkbox do not carry over, then requests that order's detail.
                    items(p2p.value.orders, key = { "order-${it.optString("orderNo")}" }) { order ->
                        OutlinedButton({ detailMode.value = true; bank.value = ""; verified.value = false; model.detail(order.optString("orderNo")) }, Modifier.fillMaxWidth()) {
                            Text("#${order.optString("orderNo")} · ${order.optString("cryptoAmt")} · ${p2pStatus(order.optInt("status"))}")
                        }
                    }
                }

                // Both the flag and a loaded detail are required, so while detail is still loading
                // only the header and status items render.
                if (detailMode.value && detail != null) {
                    // The counterparty is the other side of the trade: a buyer gets sellerUserId,
                    // and anyone else gets buyerUserId.
                    val counterparty = detail.optString(if (isBuyer) "sellerUserId" else "buyerUserId")
                    if (counterparty.isNotBlank()) item { TextButton({ model.call(counterparty) }, enabled = !p2p.value.busy) { Text("Call now") } }
                    // Feedback appears only when status is 1, step is 4 and the user is the buyer
                    // or the seller.
                    if (detail.optInt("status") == 1 && step == 4 && (isBuyer || isSeller)) {
                        detail.optJSONArray("feedbackDet")?.let { rows ->
                            for (index in 0 until rows.length()) {
                                // Non-object entries are skipped, but the raw index still goes
                                // into the key, so keys stay unique.
                                val feedback = rows.optJSONObject(index) ?: continue
                                item(key = "feedback-$orderNo-$index") {
                                    SolidCard {
                                        // Attribution compares fromUserId with the signed-in
                                        // userId from state.
                                        Text(if (feedback.optString("fromUserId") == p2p.value.userId) "Your saved feedback" else "Counterparty feedback", color = gold)
                                        // Only feedBackStatus 1 reads as Positive. Any other
                                        // value, including a missing field that optInt reports as
                                        // 0, reads as Negative.
                                        Text(if (feedback.optInt("feedBackStatus") == 1) "Positive" else "Negative")
                                        Text(feedback.optString("description"))
                                    }
                                }
                            }
                        }
                        item(key = "feedback-form-$orderNo") {
                            FeedbackForm(feedbackRating, feedbackComment, canAct, pendingAction)
                        }
                    }
                    p2p.value.conversationError?.let { error -> item(key = "conversation-error") { StatusNote(error, true) } }
                    item {
                        HorizontalDivider()
                        Text("Order #$orderNo", style = MaterialTheme.typography.titleLarge)
                        // Fields are read with optString, so missing ones show as empty text
                        // rather than failing.
                        Text("${detail.optString("quantity")} ${detail.optString("pairName")} · Fiat ${detail.optString("price")}")
                        Text("${p2pStatus(detail.optInt("status"))} · Step $step", color = gold)
                        Text("Pay before: ${detail.optString("orderEndDate")}\nPayment review deadline: ${detail.optString("paymentEndDate")}", style = MaterialTheme.typography.bodySmall, color = muted)
                        // Refresh reloads the same orderNo and is disabled while a request is
                        // running.
                        OutlinedButton(detail@{ model.detail(orderNo) }, enabled = !p2p.value.busy) { Text("Refresh detail") }
                    }
                    // The payment form is shown only to the buyer of an active order at step 1.
                    if (isActive && isBuyer && step == 1) {
                        // Each label falls back in turn from name to bankName to paymenttype, then
                        // to the fixed text "Payment method".
                        item { NativeChoice("Platform payment method", bank.value, p2p.value.banks.map { it.optString("id") to it.optString("name", it.optString("bankName", it.optString("paymenttype", "Payment method"))) }) { bank.value = it } }
                        // The details card appears only once bank matches a method id. bank is
                        // reset when an order is opened, so a new order starts with no card.
                        p2p.value.banks.firstOrNull { it.optString("id") == bank.value }?.let { method ->
                            item {
                                SolidCard {
                                    // Blank fields are skipped. Both accountNumber and accountNo
                                    // map to "Account number", so a method with both shows two
                                    // such lines.
                                    listOf("bankName" to "Bank", "accountName" to "Account name", "accountNumber" to "Account number", "accountNo" to "Account number", "swiftIFSCCode" to "IFSC / SWIFT", "upiID" to "UPI").forEach { (key, label) ->
                                        method.optString(key).takeIf { it.isNotBlank() }?.let { Text("$label: $it") }
                                    }
                                    Text("Use the exact current payment details. Mark paid only after making the transfer.", color = muted)
                                }
                            }
                        }
                        // Input keeps only digits and at most 12 of them, so typing "UTR
                        // 1234-5678" stores "12345678".
                        item { AccountField("12-digit UTR / reference", utr.value, { utr.value = it.filter(Char::isDigit).take(12) }, "p2p-utr", keyboardType = KeyboardType.Number) }
                        item { ScanPaymentQrButton(launcher, canAct, p2p) }
                        // The button needs a chosen method and a UTR length of 6 to 16. Since the
                        // field caps at 12, 6 to 12 digits enable it in practice.
                        item { MarkPaidButton(canAct, pendingAction, bank, utr, p2p) }
                    }
                    // The seller confirms receipt directly unless an admin method or a first INR buyer review applies.
                    val sellerVerifyFlow = isActive && isSeller && step == 2 && detail.optString("adminMethodId").isBlank() && !detail.optBoolean("firstInrBuyerReview") && detail.optInt("firstInrBuyerReview") != 1
                    if (sellerVerifyFlow) {
                        item {
                            Row {
                                // The verify button below stays disabled until this box is ticked.
                                Checkbox(verified.value, { verified.value = it })
                                Text("I verified that payment arrived in my own account.", modifier = Modifier.weight(1f))
                            }
                        }
                        item { VerifyReceivedButton(canAct, pendingAction, verified) }
                    } else if (isActive && step >= 2) {
                        item { UtilityRiskNotice() }
                    }
                    if (isActive) {
                        // The message field shows for every active order, keyed by orderNo, and
                        // each edit is cut to 500 characters.
                        item(key = "message-$orderNo") {
                            OutlinedTextField(
                                chatText.value,
                                { chatText.value = it.take(500) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 100.dp)
                                    .testTag("p2p-message"),
                                label = { Text("Message about this order") },
                            )
                        }
                        // Sending is offered only when the detail reports chatAvailable. The field
                        // is cleared right after sendMessage is called, without waiting for its
                        // result.
                        if (detail.optBoolean("chatAvailable")) {
                            item(key = "send-$orderNo") {
                                Button(
                                    {
                                        model.sendMessage(orderNo, chatText.value)
                                        chatText.value = ""
                                    },
                                    enabled = canAct && chatText.value.isNotBlank(),
                                ) { Text("Send message") }
                            }
                        }
                        // Appeal actions read the same chatText as the message field.
                        item { AppealActions(step, canAct, pendingAction, chatText) }
                    }
                    // Chat history is rendered for any opened order, active or not, after the
                    // action items.
                    detail.optJSONArray("chattingHistory")?.let { messages ->
                        for (index in 0 until messages.length()) {
                            val message = messages.optJSONObject(index) ?: continue
                            item(key = "chat-$orderNo-$index") {
                                SolidCard {
                                    // The sender label compares the message userId with the
                                    // signed-in userId.
                                    Text(if (message.optString("userId") == p2p.value.userId) "You" else "Counterparty", color = gold)
                                    // Message text falls back from chattingMsg to message.
                                    Text(message.optString("chattingMsg", message.optString("message")))
                                    Text(message.optString("dateTime"), style = MaterialTheme.typography.labelSmall, color = muted)
                                }
                            }
                        }
                    }
                    // The heading is added only when at least one appeal record exists.
                    detail.optJSONArray("appealRecords")?.let { appeals ->
                        if (appeals.length() > 0) {
                            item(key = "appeals-heading") {
                                Text("Appeal history", style = MaterialTheme.typography.titleLarge)
                            }
                        }
                        for (index in 0 until appeals.length()) {
                            val appeal = appeals.optJSONObject(index) ?: continue
                            // Keys combine orderNo and index, so entries skipped as non-objects
                            // still leave the other keys unique.
                            item(key = "appeal-$orderNo-$index") {
                                SolidCard {
                                    AppealRecord(appeal, isActive, canAct, step, p2p, pendingAction, chatText)
                                }
                            }
                        }
                    }
                }
}

/**
 * Blank pair or fiat filters are passed as null rather than empty strings. Side is always passed.
 */
@Composable
private fun SearchOffersButton(model: P2pViewModel, pairFilter: MutableState<String>, side: MutableState<String>, fiatFilter: MutableState<String>, canAct: Boolean, offerState: MutableState<JSONObject?>) { Button({
    model.offers(
        pairFilter.value.takeIf(String::isNotBlank),
        side.value,
        fiatFilter.value.takeIf(String::isNotBlank),
    )
}, enabled = canAct) { Text("Search offers") } }

/**
 * The card text depends on side: for "buy" it names the seller, and for any other side it names
 * the buyer.
 */
@Composable
private fun OfferCardContent(offer: JSONObject, model: P2pViewModel, cryptoQty: MutableState<String>, canAct: Boolean, p2p: State<P2pUiState>, offerState: MutableState<JSONObject?>, side: MutableState<String>) { Text(if (side.value == "buy") "Buy from " + offer.optString("sellerName") else "Sell to " + offer.optString("buyerName"), style = MaterialTheme.typography.titleLarge)
                            Text(offer.optString("amount") + " " + offer.optString("pairName") + " · Fiat " + offer.optString("price"))
                            Text("Seller rate " + offer.optString("sellerExchangeRate") + " / Buyer rate " + offer.optString("rate"), color = gold)
                            // The chip copies the offer's full amount into the quantity field.
                            AssistChip(onClick = { cryptoQty.value = offer.optString("amount") }, label = { Text("Use exact " + offer.optString("amount")) })
                            // Recent trades are requested by the offer's pairName and orderNo, and
                            // the button is disabled while busy.
                            TextButton({ model.offerRecords(offer.optString("pairName"), offer.optString("orderNo")) }, enabled = !p2p.value.busy, colors = ButtonDefaults.textButtonColors(contentColor = gold)) { Text("Recent trades") }
                            // Storing the offer in offerState makes the quantity field and create
                            // button appear after the list.
                            Button({ offerState.value = offer }) { Text(if (side.value == "buy") "Buy from this ad" else "Sell to this ad") } }

/**
 * Builds a pendingAction string from quantity, side and receiving choice. A blank choice is
 * written as "buy". A buy needs no receiving method, while any other side needs a non-blank choice
 * before the button enables.
 */
@Composable
private fun CreateOrderButton(canAct: Boolean, pendingAction: MutableState<String>, cryptoQty: MutableState<String>, side: MutableState<String>, p2p: State<P2pUiState>, receivingChoice: MutableState<String>) { Button({ pendingAction.value = "p2p-create-order-attested:${cryptoQty.value}:${side.value}:${receivingChoice.value.ifBlank { "buy" }}" }, enabled = canAct && (side.value == "buy" || receivingChoice.value.isNotBlank())) { Text(if (side.value == "buy") "Send purchase request" else "Lock selected method and send sell request") } }

/**
 * The rating is stored as "1" for Positive or "0" for Negative, and Submit stays disabled until
 * the comment has text.
 */
@Composable
private fun FeedbackForm(feedbackRating: MutableState<String>, feedbackComment: MutableState<String>, canAct: Boolean, pendingAction: MutableState<String>) { SolidCard {
                                Text("Submit feedback", style = MaterialTheme.typography.titleLarge)
                                NativeChoice("Rating", feedbackRating.value, listOf("1" to "Positive", "0" to "Negative")) { feedbackRating.value = it }
                                // Each edit is cut to 200 characters.
                                AccountField("Feedback comment", feedbackComment.value, { feedbackComment.value = it.take(200) }, "p2p-feedback-comment", singleLine = false)
                                Button({ pendingAction.value = "p2p-feedback-attested:${feedbackRating.value}:${feedbackComment.value}" }, enabled = canAct && feedbackComment.value.isNotBlank()) { Text("Submit feedback") }
                            } }

/**
 * Asks the launcher for the camera permission. What happens with the result is decided by whoever
 * built the launcher.
 */
@Composable
private fun ScanPaymentQrButton(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, canAct: Boolean, p2p: State<P2pUiState>) { OutlinedButton({ launcher.launch(arrayOf<String>("android.permission.CAMERA")) }, enabled = canAct) { Text("Scan UPI payment QR") } }

/**
 * The pendingAction string carries the chosen method, the UTR and the current time in
 * milliseconds.
 */
@Composable
private fun MarkPaidButton(canAct: Boolean, pendingAction: MutableState<String>, bank: MutableState<String>, utr: MutableState<String>, p2p: State<P2pUiState>) { Button({ pendingAction.value = "p2p-mark-paid-attested:${bank.value}:${utr.value}:${System.currentTimeMillis()}" }, enabled = canAct && bank.value.isNotBlank() && utr.value.length in 6..16) { Text("Mark as paid") } }

/**
 * Enabled only after the verification checkbox is ticked. The string carries only a timestamp.
 */
@Composable
private fun VerifyReceivedButton(canAct: Boolean, pendingAction: MutableState<String>, verified: MutableState<Boolean>) { Button({ pendingAction.value = "p2p-verify-received-attested:${System.currentTimeMillis()}" }, enabled = canAct && verified.value) { Text("Verify payment received") } }

/**
 * The number of appeal forms depends on step: below 2 there is one, at step 2 there are three, and
 * above 2 there are two.
 */
@Composable
private fun AppealActions(step: Int, canAct: Boolean, pendingAction: MutableState<String>, chatText: MutableState<String>) { if (step >= 2) {
                                // This form records the current chat text length in its action
                                // string.
                                AppealReason { pendingAction.value = "p2p-appeal-attested:$it::0:${chatText.value.length}:${System.currentTimeMillis()}" }
                            }
                            AppealReason { pendingAction.value = "p2p-appeal-attested:$it:P2P needs support:0:0:${System.currentTimeMillis()}" }
                            if (step == 2) AppealReason { pendingAction.value = "p2p-appeal-attested:$it::0:0:${System.currentTimeMillis()}" } }

/**
 * The appeal is identified by appealNumber, falling back to appealRef when that is blank, and the
 * same fallback is used for the message action.
 */
@Composable
private fun AppealRecord(appeal: JSONObject, isActive: Boolean, canAct: Boolean, step: Int, p2p: State<P2pUiState>, pendingAction: MutableState<String>, chatText: MutableState<String>) { Text("Appeal #" + appeal.optString("appealNumber").ifBlank { appeal.optString("appealRef") }, color = gold)
                                    Text("Reason " + appeal.optInt("reason"))
                                    Text("Status " + appeal.optInt("appealStatus"))
                                    Text(appeal.optString("description"))
                                    // Appeal messages can be sent only on an active order at step
                                    // 2 or later with canAct, and only when chatText is not blank.
                                    if (isActive && canAct && step >= 2) Button({ pendingAction.value = "p2p-appeal-message-attested:" + appeal.optString("appealNumber").ifBlank { appeal.optString("appealRef") } + ":${chatText.value}" }, enabled = chatText.value.isNotBlank()) { Text("Send appeal message") }
                                    // A non-blank messages field is shown as muted text below the
                                    // record.
                                    appeal.optString("messages")
                                        .takeIf(String::isNotBlank)
                                        ?.let { Text(it, color = muted) }
                                     }

@Composable
private fun EmptyCard(text: String) = SolidCard { Text(text, color = muted) }

@Composable
private fun AppealReason(onAppeal: (String) -> Unit) {
    // Each AppealReason remembers its own reason, starting at "1", so several forms on screen keep
    // independent choices.
    var reason by remember { mutableStateOf("1") }
    NativeChoice("Appeal reason", reason, listOf("1" to "Seller payment not received", "2" to "Seller not depositing CryptoX", "3" to "Buyer payment not confirmed")) { reason = it }
    OutlinedButton({ onAppeal(reason) }) { Text("Submit appeal") }
}

/*
 * Renders the peer-to-peer trading screen from the P2pViewModel state. It has three modes: the
 * user's advertisements when state.adsVisible is set, a single order's detail when showOrder is
 * set and a detail is loaded, and otherwise the Offers and Orders tabs. Mutating actions on
 * advertisements are staged in toggleConfirm, onlineConfirm or removeConfirm. Order and offer
 * actions are staged as a string key in confirm, and one shared AlertDialog at the end dispatches
 * them to the model. While an order is open and the screen is at least STARTED, a refresh loop
 * runs for that order number.
 */
package com.brilelia.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.Gold
import com.brilelia.nativeapp.ui.design.Muted
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import org.json.JSONObject

/**
 * The advertisements mode returns early, so in that mode neither the order UI, the merchant sheet
 * nor the shared confirmation dialog is composed. When onOpenPaymentMethods is null, the Methods
 * button is left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedP2pScreen(
    model: P2pViewModel,
    onBack: () -> Unit,
    onOpenPaymentMethods: (() -> Unit)? = null
) {
    // Each new state emission recomposes the screen, and collection pauses while the lifecycle is
    // below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // Holds the tab label, "Offers" or "Orders". The buttons that set it use these exact strings.
    var view by rememberSaveable { mutableStateOf("Offers") }
    // Starts true when a detail is already present at first composition, so the open order is
    // shown straight away.
    var showOrder by rememberSaveable { mutableStateOf(state.detail != null) }
    // Keyed on the order number, not the detail object. A newly loaded order opens the detail view
    // and switches to the Orders tab. Reloading the same order does not reopen it after the user
    // has backed out. A null key, meaning no detail, does nothing.
    LaunchedEffect(state.detail?.optString("orderNo")) { if (state.detail != null) { showOrder = true; view = "Orders" } }
    // The selected pair id. It and side feed the search and, through the effect below, clear the
    // results whenever they change.
    var query by rememberSaveable { mutableStateOf("") }
    var side by rememberSaveable { mutableStateOf("buy") }
    // Amount passed to the offer search. It is separate from draft, which is the amount of the
    // order placed on one offer.
    var amount by rememberSaveable { mutableStateOf("") }
    // Id of the receiving method chosen for a sell, passed to model.place. It stays blank unless
    // chosen, including for a buy.
    var pay by rememberSaveable { mutableStateOf("") }
    // Plain remember rather than rememberSaveable, so the selected offer is dropped when the
    // activity is recreated, which collapses its order form.
    var selectedOffer by remember { mutableStateOf<JSONObject?>(null) }
    // Order amount typed for the selected offer. It is reset whenever another offer is chosen.
    var draft by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    // Payment reference sent as utr with the paid action. It is not keyed, so it carries over
    // between orders until edited.
    var note by remember { mutableStateOf("") }
    // Key of the action waiting for confirmation. While it is non-null the shared dialog at the
    // end of the screen is shown.
    var confirm by remember { mutableStateOf<String?>(null) }
    var appealOpen by remember { mutableStateOf(false) }
    // These three are keyed on userId, so a change of user closes any open advertisement dialog.
    var toggleConfirm by remember(state.userId) { mutableStateOf<JSONObject?>(null) }
    var onlineConfirm by remember(state.userId) { mutableStateOf<JSONObject?>(null) }
    var removeConfirm by remember(state.userId) { mutableStateOf<JSONObject?>(null) }
    // A cancelled picker returns null and is ignored. A chosen document is handed to model.upload,
    // and state.proof is what later enables Payment sent.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) model.upload(uri)
    }
    // Runs once, on the first composition only.
    LaunchedEffect(Unit) { model.refresh() }
    // A new asset or side invalidates the loaded offers and any pending order.
    LaunchedEffect(query, side) { selectedOffer = null; confirm = null; model.clearOffers() }
    // Copied to a local val so the null check at the order section smart-casts it.
    val detail = state.detail
    // Empty when no detail is loaded. The refresh effect below skips a blank order number.
    val order = detail?.optString("orderNo").orEmpty()
    // Message, rating, comment and chosen bank are keyed on user and order number, so opening
    // another order starts them fresh.
    var message by remember(state.userId, order) { mutableStateOf("") }
    var feedbackRating by remember(state.userId, order) { mutableStateOf("positive") }
    var feedbackComment by remember(state.userId, order) { mutableStateOf("") }
    var bank by remember(state.userId, order) { mutableStateOf("") }
    // Clears the chat field each time chatSent changes to a positive count. A count of 0 leaves
    // the field untouched.
    LaunchedEffect(state.chatSent) { if (state.chatSent > 0) message = "" }
    val owner = LocalLifecycleOwner.current
    // Restarts whenever the order, lifecycle owner or showOrder changes. repeatOnLifecycle cancels
    // the loop below STARTED and starts it again on return, so polling only runs while the order
    // is visible.
    LaunchedEffect(order, owner, showOrder) {
        if (showOrder && order.isNotBlank()) owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { P2pOrderRefreshLoop(model, order).run() }
    }
    // Defaults to 0 when there is no detail or no verifyStep, which matches none of the step-based
    // action cards.
    val verify = detail?.optInt("verifyStep") ?: 0
    // Status 3 is in progress; any other is closed and hides the appeal action. A completed order
    // (status 1 at step 4, as the model's feedback requires) offers feedback.
    val closed = detail != null && detail.optInt("status") != 3
    val completed = detail != null && detail.optInt("status") == 1 && verify == 4
    // Compares the order's buyer and seller ids with the current user. They choose between the
    // buyer payment card and the seller release button.
    val buyer = detail?.optString("buyerUserId") == state.userId
    val seller = detail?.optString("sellerUserId") == state.userId
    // Mutating buttons are disabled while a request is running or while a previous outcome is
    // unknown.
    val enabled = !state.busy && !state.uncertain
    // Back first closes an open advertisement dialog, then leaves the advertisements view.
    BackHandler(state.adsVisible) {
        // Only the first non-null dialog target is cleared per press, so stacked dialogs close one
        // at a time before the view itself closes.
        when {
            toggleConfirm != null -> toggleConfirm = null
            onlineConfirm != null -> onlineConfirm = null
            removeConfirm != null -> removeConfirm = null
            else -> model.closeAds()
        }
    }
    // Advertisements mode: the list, then whichever advertisement dialog has a target.
    if (state.adsVisible) {
        LazyColumn(
            Modifier.imePadding(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The heading's back arrow uses the same order as the system back handler, so both
            // behave alike.
            detailHeading("Your advertisements", onBack = {
                when {
                    toggleConfirm != null -> toggleConfirm = null
                    onlineConfirm != null -> onlineConfirm = null
                    removeConfirm != null -> removeConfirm = null
                    else -> model.closeAds()
                }
            })
            // Reloads through model.ads, not the general refresh, and uses the busy flag to show
            // loading.
            item { JourneyActions(model::ads, state.busy) }
            if (state.busy) item { CircularProgressIndicator() }
            state.error?.let { error -> item { StatusNote(error, true) } }
            // Refresh first marks the unknown outcome as reviewed, which re-enables the action
            // buttons, then reloads the advertisements.
            if (state.uncertain) item {
                StatusNote("The change may have completed. Refresh and review advertisement status before continuing.", true)
                TextButton({ model.reviewed(); model.ads() }) { Text("Refresh") }
            }
            // Shown only when eligibility data was loaded. Its title reflects the overall eligible
            // flag.
            state.adEligibility?.let { eligibility ->
                item {
                    SolidCard {
                        Text(
                            if (eligibility.optBoolean("eligible")) "Publishing requirements met" else "Publishing requirements",
                            style = MaterialTheme.typography.titleMedium
                        )
                        // A met requirement shows a check mark in Muted, an unmet one a bullet in
                        // Gold. Entries that are not objects are skipped.
                        eligibility.optJSONArray("requirements")?.let { requirements ->
                            for (index in 0 until requirements.length()) {
                                val requirement = requirements.optJSONObject(index)
                                if (requirement != null) {
                                    Text(
                                        (if (requirement.optBoolean("met")) "\u2713" else "\u2022") + " " + requirement.optString("label"),
                                        color = if (requirement.optBoolean("met")) Muted else Gold
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Hidden while loading, so an empty list during a request does not read as no
            // advertisements.
            if (state.ads.isEmpty() && !state.busy) item { Text("No advertisements yet.", color = Muted) }
            for (ad in state.ads) {
                // Each ad id is used as the lazy item key and must be unique within the list.
                item(key = ad.optString("id")) {
                    SolidCard {
                        // Capitalises only the first character, so "sell" shows as "Sell".
                        val type = ad.optString("orderType").replaceFirstChar { it.uppercase() }
                        Text("$type \u00b7 ${ad.optString("pairName")}", style = MaterialTheme.typography.titleMedium)
                        Text(
                            if (ad.optInt("status") == 1) "Active \u00b7 " + ad.optString("orderMode") else "Inactive",
                            color = Gold
                        )
                        Text("Price " + ad.optString("price") + " \u00b7 Available " + ad.optString("usdtPrice"))
                        Text(
                            "Fiat limits " + ad.optString("minAmt") + "\u2013" + ad.optString("maxAmt") + " \u00b7 " +
                                ad.optInt("timeLimit") + " min"
                        )
                        // These buttons only stage the ad as a dialog target. The model is called
                        // from the matching dialog's Confirm.
                        OutlinedButton({ toggleConfirm = ad }, enabled = enabled) {
                            Text(if (ad.optInt("status") == 1) "Deactivate advertisement" else "Activate advertisement")
                        }
                        OutlinedButton({ removeConfirm = ad }, enabled = enabled) { Text("Remove advertisement") }
                        // The online or offline switch is offered only for active advertisements.
                        if (ad.optInt("status") == 1) {
                            OutlinedButton({ onlineConfirm = ad }, enabled = enabled) {
                                Text(if (ad.optString("orderMode") == "Online") "Take advertisement offline" else "Publish advertisement online")
                            }
                        }
                    }
                }
            }
            // Paging: for example, with 20 of 45 advertisements loaded the button is shown, and it
            // disappears once the count reaches adsTotal.
            if (state.ads.size < state.adsTotal) item {
                OutlinedButton(model::moreAds, enabled = !state.busy) { Text("Load more") }
            }
        }
        // Confirm sends the id and clears the target in the same click, so the dialog closes at
        // once. The result arrives through state.
        toggleConfirm?.let { ad ->
            AlertDialog(
                onDismissRequest = { toggleConfirm = null },
                confirmButton = {
                    TextButton({ model.toggleAd(ad.optString("id")); toggleConfirm = null }, enabled = enabled) { Text("Confirm") }
                },
                dismissButton = { TextButton({ toggleConfirm = null }) { Text("Cancel") } },
                title = { Text(if (ad.optInt("status") == 1) "Deactivate advertisement?" else "Activate advertisement?") },
                text = {
                    Text(
                        ad.optString("orderType") + " " + ad.optString("pairName") + " at " + ad.optString("price") +
                            ". Existing trades and reserved funds stay subject to the server's rules. Activation requires the current publishing and payment-method checks."
                    )
                }
            )
        }
        // The wording follows the current mode. "Online" becomes offline, and any other mode
        // becomes online.
        onlineConfirm?.let { ad ->
            AlertDialog(
                onDismissRequest = { onlineConfirm = null },
                confirmButton = {
                    TextButton({ model.toggleAdMode(ad.optString("id")); onlineConfirm = null }, enabled = enabled) { Text("Confirm") }
                },
                dismissButton = { TextButton({ onlineConfirm = null }) { Text("Cancel") } },
                title = { Text(if (ad.optString("orderMode") == "Online") "Take advertisement offline?" else "Publish advertisement online?") },
                text = {
                    Text(
                        ad.optString("orderType") + " " + ad.optString("pairName") +
                            ". Going online requires the server's current publishing checks. Existing orders and reservations remain governed by the shared trade workflow."
                    )
                }
            )
        }
        // Uses the ad's id only. The other fields are just shown in the dialog text.
        removeConfirm?.let { ad ->
            AlertDialog(
                onDismissRequest = { removeConfirm = null },
                confirmButton = {
                    TextButton({ model.removeAd(ad.optString("id")); removeConfirm = null }, enabled = enabled) { Text("Remove") }
                },
                dismissButton = { TextButton({ removeConfirm = null }) { Text("Cancel") } },
                icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                text = {
                    Text(
                        "Remove " + ad.optString("orderType") + " " + ad.optString("pairName") +
                            "? Pending trades must be resolved first. The server releases any remaining advertisement reservation and retains trade history."
                    )
                }
            )
        }
        // Stops here so the order and offer UI, the merchant sheet and the shared confirmation
        // dialog are not composed in advertisements mode.
        return
    }
    // Registered after the advertisements branch, so it only applies in the order and offer views.
    // It closes the order view without leaving the screen.
    BackHandler(showOrder) { showOrder = false }
    LazyColumn(
        Modifier.imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The heading's back arrow first closes an open order and only then calls onBack.
        detailHeading(if (showOrder) "Order" else "P2P", onBack = { if (showOrder) showOrder = false else onBack() })
        // The list view's actions run the general refresh, with a "My ads" entry that calls
        // model.ads.
        if (!showOrder) item { JourneyActions(model::refresh, state.busy, model::ads, "My ads") }
        state.error?.let { error -> item { StatusNote(error, true) } }
        // A status message from the model, shown in Gold above the content.
        state.message?.let { item { Text(it, color = Gold) } }
        // Shown when a request's outcome is unknown, so the orders are refreshed before anything is
        // resubmitted.
        if (state.uncertain) item {
            StatusNote("Request outcome is unknown. Refresh your order before submitting again.", true)
            TextButton({ model.reviewed(); model.refresh() }) { Text("Refresh now") }
        }
        // Needs both the flag and a loaded detail. With showOrder set but no detail yet, the tab
        // view is shown instead.
        if (showOrder && detail != null) {
            // Conversation errors are shown separately from state.error, under a fixed key.
            state.conversationError?.let { error -> item(key = "conversation-error") { StatusNote(error, true) } }
            item {
                SolidCard {
                    Text("Order $order", style = MaterialTheme.typography.titleMedium)
                    Text(detail.optString("pairName") + " at " + detail.optString("price"), color = Muted)
                    // Status codes go through p2pStatus, so an unknown code shows as "Status n".
                    Text("${detail.optString("quantity")} · ${p2pStatus(detail.optInt("status"))}", color = Gold)
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(message, { message = it }, Modifier.weight(1f), label = { Text("Message") })
                    // Sends the typed text as a chat action. The field is cleared by the chatSent
                    // effect, not here.
                    OutlinedButton({ model.action("chat", order, message = message) }, enabled = enabled && message.isNotBlank()) { Text("Send") }
                }
            }
            // Entries that are not objects are skipped with continue, but the index still counts
            // them, so keys follow the array position.
            detail.optJSONArray("chattingHistory")?.let { messages ->
                for (index in 0 until messages.length()) {
                    val chat = messages.optJSONObject(index) ?: continue
                    item(key = "chat-$order-$index") {
                        SolidCard {
                            // A message counts as the user's own when its userId equals the
                            // current user. Any other id shows as Counterparty.
                            Text(if (chat.optString("userId") == state.userId) "You" else "Counterparty", color = Gold)
                            // Reads chattingMsg and falls back to message when that key is absent.
                            Text(chat.optString("chattingMsg", chat.optString("message")))
                            Text(chat.optString("dateTime"), style = MaterialTheme.typography.labelSmall, color = Muted)
                        }
                    }
                }
            }
            when {
                // Only the first matching branch shows. For example, a buyer on an order with
                // status 3 and verifyStep 10 gets the payment card, and a seller at step 20 gets
                // Release. Other steps show no action card.
                completed -> item {
                    SolidCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (option in listOf("positive", "negative")) {
                                // The current rating's button is disabled, so the pair works as a
                                // two-way toggle. It defaults to positive.
                                OutlinedButton({ feedbackRating = option }, enabled = feedbackRating != option) {
                                    Text(option.replaceFirstChar { it.uppercase() })
                                }
                            }
                        }
                        OutlinedTextField(feedbackComment, { feedbackComment = it }, label = { Text("Comment") })
                        // Stages the feedback for the shared dialog, which sends order, rating and
                        // comment.
                        OutlinedButton({ confirm = "feedback" }, enabled = enabled) { Text("Save feedback") }
                    }
                }
                buyer && verify == 10 -> item {
                    SolidCard {
                        // Each method's label falls back from name to bankName, then paymenttype,
                        // then the literal "Payment method".
                        NativeChoice("Platform payment method", bank, state.banks.map { it.optString("id") to it.optString("name", it.optString("bankName", it.optString("paymenttype", "Payment method"))) }) { bank = it }
                        // Shows details of the chosen method only. Blank fields are omitted, and
                        // both accountNumber and accountNo appear when present.
                        state.banks.firstOrNull { it.optString("id") == bank }?.let { method ->
                            listOf("bankName" to "Bank", "accountName" to "Account name", "accountNumber" to "Account number", "accountNo" to "Account number", "swiftIFSCCode" to "IFSC / SWIFT", "upiID" to "UPI").forEach { (key, label) ->
                                method.optString(key).takeIf { it.isNotBlank() }?.let { Text("$label: $it") }
                            }
                            Text("Use the exact current payment details. Mark paid only after making the transfer.", color = Muted)
                        }
                        OutlinedTextField(note, { note = it }, label = { Text("Payment reference") })
                        // Only PNG and JPEG documents can be picked.
                        OutlinedButton({ pick.launch(arrayOf("image/png", "image/jpeg")) }, enabled = enabled) {
                            Text(if (state.proof == null) "Upload payment screenshot" else "Replace payment screenshot")
                        }
                        // Needs a chosen platform method and an uploaded proof. The reference note
                        // is optional.
                        OutlinedButton({ confirm = "paid" }, enabled = enabled && bank.isNotBlank() && state.proof != null) { Text("Payment sent") }
                        OutlinedButton({ confirm = "cancel" }, enabled = enabled) { Text("Cancel order") }
                    }
                }
                // The seller can release only at verifyStep 20.
                seller && verify == 20 -> item {
                    OutlinedButton({ confirm = "release" }, enabled = enabled) { Text("Release crypto") }
                }
            }
            // Appeals are offered only while the order is in progress. The first press just
            // reveals the reason field.
            if (!closed) item {
                if (appealOpen) {
                    OutlinedTextField(reason, { reason = it }, label = { Text("Appeal reason") })
                    OutlinedButton({ confirm = "appeal" }, enabled = enabled && reason.isNotBlank()) { Text("Submit appeal") }
                } else {
                    OutlinedButton({ appealOpen = true }, enabled = enabled) { Text("Appeal") }
                }
            }
            // Records that are not objects are skipped. Keys follow each record's position.
            detail.optJSONArray("appealRecords")?.let { appeals ->
                for (index in 0 until appeals.length()) {
                    val appeal = appeals.optJSONObject(index) ?: continue
                    item(key = "appeal-$order-$index") {
                        SolidCard {
                            // Status 1 shows as Open and any other value as Closed.
                            val open = appeal.optInt("status") == 1
                            // Shows the appeal code with an Open or Closed label.
                            Text("Appeal #${appeal.optString("appealCode")} · ${if (open) "Open" else "Closed"}", color = Gold)
                            Text(appeal.optString("reason"))
                            // Shows the description from helpbuyer or helpseller when it is
                            // non-blank.
                            listOf("helpbuyer" to "Buyer support request", "helpseller" to "Seller support request").forEach { (key, label) ->
                                appeal.optJSONObject(key)?.optString("description")?.takeIf(String::isNotBlank)?.let { Text("$label: $it") }
                            }
                            // Only the user who opened the appeal can cancel it while it is open. A
                            // support request takes the message typed above.
                            if (!closed && open && appeal.optString("userId") == state.userId) {
                                OutlinedButton({ confirm = "cancel-appeal" }, enabled = enabled) { Text("Cancel appeal") }
                            }
                            if (!closed && open) {
                                // Requires a non-blank chat message, which the support action
                                // sends.
                                OutlinedButton({ confirm = "support" }, enabled = enabled && message.isNotBlank()) { Text("Add support comment") }
                            }
                        }
                    }
                }
            }
        } else {
            // Tab buttons disable the current tab. Methods appears only when a callback was
            // supplied.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (tab in listOf("Offers", "Orders")) OutlinedButton({ view = tab }, enabled = view != tab) { Text(tab) }
                    if (onOpenPaymentMethods != null) OutlinedButton(onOpenPaymentMethods) { Text("Methods") }
                }
            }
            // Orders tab: Open asks the model for that order's detail, and the orderNo effect
            // above then switches to the detail view.
            if (view == "Orders") {
                for (row in state.orders) {
                    // Order numbers are the item keys and must be unique within the list.
                    item(key = row.optString("orderNo")) {
                        SolidCard {
                            Text(row.optString("orderNo"), style = MaterialTheme.typography.titleMedium)
                            Text(row.optString("pairName") + " \u00b7 " + row.optString("price"), color = Muted)
                            OutlinedButton({ model.detail(row.optString("orderNo")) }) { Text("Open") }
                        }
                    }
                }
            } else {
                // Offers tab: a search form followed by the current results.
                item {
                    SolidCard {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (option in listOf("buy", "sell")) {
                                OutlinedButton({ side = option }, enabled = side != option) {
                                    Text(option.replaceFirstChar { it.uppercase() })
                                }
                            }
                        }
                        // Stored values are the raw pair ids. Labels replace underscores with
                        // slashes, so "A_B" shows as "A/B".
                        NativeChoice("Pair", query, state.pairs.map { it.optString("pair") to it.optString("pair").replace('_', '/') }) { query = it }
                        OutlinedTextField(amount, { amount = it }, label = { Text("Amount") })
                        // A sell is paid to one of the user's verified receiving methods. Only the
                        // last four characters of the account number, or of the UPI id when it is
                        // absent, are shown.
                        if (side == "sell") NativeChoice("Your verified receiving method", pay, state.receivingMethods.map { account ->
                            account.optString("_id", account.optString("id")) to "${account.optString("paymenttype")} · ${account.optString("holderName")} · ${account.optString("accountNo", account.optString("upiId")).takeLast(4)}"
                        }) { pay = it }
                        // The search sends pair, side and amount. The chosen receiving method is
                        // used only when an order is placed.
                        OutlinedButton({ model.offers(query, side, amount) }, enabled = enabled) { Text("Search") }
                    }
                }
                // Offer ids are the item keys and must be unique within the results.
                for (offer in state.offers) {
                    item(key = offer.optString("id")) {
                        SolidCard {
                            Text(offer.optString("nickName") + " \u00b7 " + offer.optString("price"), style = MaterialTheme.typography.titleMedium)
                            Text("Limits " + offer.optString("minAmt") + "\u2013" + offer.optString("maxAmt"), color = Muted)
                            Text("Available ${offer.optString("usdtPrice")} · ${offer.optString("timeLimit")} minute payment window", color = Muted)
                            // The profile link appears only for offers with a userId. Calling
                            // model.merchant is what opens the sheet below.
                            offer.optString("userId").takeIf { it.isNotBlank() }?.let { merchantId ->
                                TextButton({ model.merchant(merchantId) }, enabled = !state.busy) { Text("View profile") }
                            }
                            // Only the selected offer expands to an amount field and Place order.
                            // Every other offer keeps its Buy or Sell button.
                            if (selectedOffer?.optString("id") == offer.optString("id")) {
                                OutlinedTextField(draft, { draft = it }, label = { Text("Order amount") })
                                OutlinedButton({ confirm = "place" }, enabled = enabled && draft.isNotBlank()) { Text("Place order") }
                            } else {
                                // Choosing an offer clears draft, so an amount typed for another
                                // offer does not carry over.
                                OutlinedButton({ selectedOffer = offer; draft = "" }, enabled = enabled) {
                                    Text(if (side == "buy") "Buy" else "Sell")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Shown while merchantId is set. Both dismissing and Close go through closeMerchant.
    if (state.merchantId != null) {
        ModalBottomSheet(onDismissRequest = model::closeMerchant) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Merchant", style = MaterialTheme.typography.titleMedium)
                Text("${state.merchantId}", color = Muted)
                // Optional reads fall back to 0 or "". A blank username shows "Merchant", and the
                // join date uses registerOn only when dateTime is absent. Any feedBackStatus other
                // than 1 shows as negative.
                state.merchant?.let { merchant ->
                    val profile = merchant.getJSONObject("profile")
                    val stats = merchant.getJSONObject("stats")
                    val feedback = merchant.getJSONObject("feedback")
                    Text(profile.optString("username").ifBlank { "Merchant" }, style = MaterialTheme.typography.titleMedium)
                    Text("Joined ${profile.optString("dateTime", profile.optString("registerOn"))}", color = Muted)
                    Text("Total orders: ${stats.optInt("totaltradesCounts")} · Buy ${stats.optInt("totalbuyCounts")} · Sell ${stats.optInt("totalsellCounts")}")
                    Text("30-day orders: ${stats.optInt("monthtradeCounts")} · Completed ${stats.optInt("completedordersCounts")}")
                    // completionRate is shown as text with a percent sign added.
                    Text("30-day completion: ${stats.optString("completionRate")}%", color = Gold)
                    Text("Feedback: ${feedback.optInt("positiveCount")} positive · ${feedback.optInt("negativeCount")} negative")
                    // Entries in totalfeedback that are not objects are skipped.
                    feedback.optJSONArray("totalfeedback")?.let { rows ->
                        for (index in 0 until rows.length()) rows.optJSONObject(index)?.let { row ->
                            Text(if (row.optInt("feedBackStatus") == 1) "Positive feedback" else "Negative feedback", color = Gold)
                            Text(row.optString("description"))
                        }
                    }
                }
                // A merchant error can show alongside a loaded profile or on its own.
                state.merchantError?.let { StatusNote(it, true) }
                TextButton(model::closeMerchant) { Text("Close") }
            }
        }
    }
    // The shared confirmation for order and offer actions. The title and text are chosen from the
    // same key that Confirm dispatches on.
    confirm?.let { action ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = {
                TextButton({
                    // Clears the key before dispatching, so the dialog closes however the call
                    // proceeds.
                    confirm = null
                    // Any key not listed falls to else, which sends the typed reason as an appeal.
                    // "place" does nothing when no offer is selected.
                    when (action) {
                        "place" -> selectedOffer?.let { offer -> model.place(offer, side, draft, pay) }
                        "paid" -> model.action("paid", order, bank = bank, utr = note)
                        "support" -> model.action("support", order, message = message)
                        "feedback" -> model.feedback(order, feedbackRating, feedbackComment)
                        "release", "cancel", "cancel-appeal" -> model.action(action, order)
                        else -> model.action("appeal", order, message = reason)
                    }
                }, enabled = enabled) { Text("Confirm") }
            },
            dismissButton = { TextButton({ confirm = null }) { Text("Back") } },
            title = {
                Text(
                    when (action) {
                        "support" -> "Request appeal support?"
                        "cancel" -> "Cancel order?"
                        "cancel-appeal" -> "Cancel appeal?"
                        "feedback" -> "Save trade feedback?"
                        "paid" -> "Confirm payment sent"
                        "place" -> "Confirm P2P order"
                        "release" -> "Release crypto?"
                        else -> "Submit appeal?"
                    }
                )
            },
            text = {
                Text(
                    when (action) {
                        "place" -> side.replaceFirstChar { it.uppercase() } + " " + query + " at " +
                            selectedOffer?.optString("price").orEmpty() + " using " + pay + "."
                        "paid" -> if (note.isBlank()) "Only confirm once the payment has left your account." else "Payment reference: $note"
                        "feedback" -> "Rating: $feedbackRating. $feedbackComment"
                        "support" -> if (message.isBlank()) "Support will review this order." else "Support will review this order and your message: $message"
                        else -> "This action is sent to the server and cannot be undone here."
                    }
                )
            }
        )
    }
}

/**
 * Turns an order status code into a label. 3 is the only status the screen treats as in progress,
 * and unknown codes show the raw number.
 */
private fun p2pStatus(value: Int): String = when (value) {
    1 -> "Completed"
    2 -> "Cancelled"
    3 -> "In progress"
    else -> "Status $value"
}

/*
 * Builds the Compose screen for crypto deposits, crypto withdrawals and transfers between wallets,
 * all driven by one FundingViewModel. ConnectedFundingScreen keeps every form field as saveable
 * state. From the model's state it works out the chosen asset, its networks, the details of the
 * chosen network, the fee and the minimum. It then hands the field states to a LazyListScope
 * builder, whose items write straight back into them. Submitting takes two steps: a form button
 * only sets a review flag, and the AlertDialog's confirm button then calls transfer or withdraw.
 * Launched effects refresh the model on each route, clear network fields when the asset changes,
 * and load details for the chosen network.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.funding.FundingNetwork
import com.brilelia.nativeapp.feature.funding.FundingState
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.NetworkMark
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.raised
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// NativeChoice composable: a labelled outlined button showing the selected option,
// which opens a selection dialog when tapped.
@Composable
fun NativeChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    optionIcon: (@Composable (String) -> Unit)? = null,
    onChange: (String) -> Unit
) {
    // Plain remember, so an open dialog is not restored when saved state is restored. The dismiss
    // lambda passed below is the only place in this function that sets expanded back to false.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 8.dp))
        // The button is disabled when options is empty, so the dialog cannot open on an empty
        // list. The test tag is built from the label, so two choices with the same label share a
        // tag.
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("choice-$label"),
            enabled = options.isNotEmpty(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = raised, contentColor = ink),
            border = BorderStroke(1.dp, hairline.copy(alpha = 0.5f)),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // The icon appears only when value matches an option key. For an empty or stale value,
            // such as "" before any asset is picked, there is no icon and the text falls back to
            // "Select Asset".
            if (optionIcon != null && options.any { it.first == value }) {
                optionIcon(value)
                Spacer(Modifier.width(12.dp))
            }
            // The shown label is the second half of the first pair whose key equals value. The
            // weight lets the text take the rest of the row, which pushes the chevron to the end.
            Text(
                options.firstOrNull { it.first == value }?.second ?: "Select $label",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Outlined.ExpandMore, null, tint = muted)
        }
    }
    if (expanded) {
        // The dialog gets the current value, a dismiss lambda that resets expanded, the same icon
        // renderer, and onChange as its select handler.
        NativeSelectionDialog("Select $label", value, options, { expanded = false }, optionIcon = optionIcon, onSelect = onChange)
    }
}

/**
 * The route picks the mode. "withdraw" filters networks by withdrawals and every other route by
 * deposits, and only "transfer" shows the wallet transfer form. tfaEnabled chooses between an
 * authenticator code and an email code for withdrawals.
 */
@Composable
fun ConnectedFundingScreen(
    model: FundingViewModel,
    route: String,
    tfaEnabled: Boolean,
    onBack: () -> Unit,
    onOpenAuth: () -> Unit,
) {
    // The state is passed on as a State, not a snapshot, so list items and helpers read the latest
    // value each time they recompose.
    val state = model.state.collectAsStateWithLifecycle()
    // Keyed on route, so switching between withdraw and transfer resets these fields to empty. The fields saved without a
    // key below keep their values across those changes.
    val walletId = rememberSaveable(route) { mutableStateOf("") }
    val networkId = rememberSaveable(route) { mutableStateOf("") }
    val amount = rememberSaveable(route) { mutableStateOf("") }
    val address = rememberSaveable(route) { mutableStateOf("") }
    val code = rememberSaveable(route) { mutableStateOf("") }
    val memo = rememberSaveable(route) { mutableStateOf("") }
    // These fields are not keyed on route. fromWallet starts at "Main Wallet", which is always the
    // first entry of sources, and toWallet stays empty until a destination is picked.
    val fromWallet = rememberSaveable { mutableStateOf("Main Wallet") }
    val toWallet = rememberSaveable { mutableStateOf("") }
    val addressLabel = rememberSaveable { mutableStateOf("") }
    val saveAddress = rememberSaveable { mutableStateOf(false) }
    // Only remembered, not saved, so the review dialog is not reopened when saved state is
    // restored.
    val previewing = remember { mutableStateOf(false) }
    // Both defaults match the first option keys of the Sender and Sending wallet choices, so these
    // choices always show a label.
    val sender = rememberSaveable { mutableStateOf("self") }
    val walletType = rememberSaveable { mutableStateOf("self_custody") }
    val purpose = rememberSaveable { mutableStateOf("") }
    val acknowledge = rememberSaveable { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    // Scope for the clipboard copy actions launched from click handlers in the deposit card.
    val scope = rememberCoroutineScope()
    // asset is null until a wallet is picked, or when the picked walletId is missing from the
    // latest asset list. Every form beyond the asset picker depends on it.
    val asset = state.value.assets.firstOrNull { it.walletId == walletId.value }
    // A null asset gives an empty list, not an error, through orEmpty.
    val networks = asset?.networks.orEmpty().filter { if (route == "withdraw") it.withdrawals else it.deposits }
    // selected is null when no network id is set or when the id is not among the filtered
    // networks.
    val selected = networks.firstOrNull { it.id == networkId.value }
    // Keyed on route, so ensureFresh runs on first composition and again on each route change, not
    // on every recomposition.
    LaunchedEffect(route) { model.ensureFresh(route) }
    // Switching asset or mode clears the network-dependent fields.
    val lastWalletId = rememberSaveable(route) { mutableStateOf(walletId.value) }
    LaunchedEffect(walletId.value, route) {
        // Example: a change from wallet A to wallet B stores B and clears networkId and address. A
        // rerun for B finds the ids equal and clears nothing.
        if (lastWalletId.value != walletId.value) { lastWalletId.value = walletId.value; networkId.value = ""; address.value = "" }
    }
    // Keying on busy, details and error reruns this effect after a load finishes or an error
    // clears. The guard stops a reload while busy or after an error, and needsDetails decides
    // whether this id still needs loading.
    LaunchedEffect(networkId.value, state.value.busy, state.value.details, state.value.error) {
        if (networkId.value.isNotBlank() && !state.value.busy && state.value.error == null && model.needsDetails(networkId.value)) model.details(networkId.value)
    }
    // Main Wallet is always offered. Each other wallet is offered only when its flag in
    // asset.source equals 1; optInt gives 0 for a missing key, so an absent flag hides it.
    // Example: transferEnable 1 with the other flags 0 gives ["Main Wallet", "P2P Wallet"]. A null
    // asset leaves only Main Wallet.
    val sources = listOf("Main Wallet" to true, "P2P Wallet" to (asset?.source?.optInt("transferEnable") == 1), "USD-M Wallet" to (asset?.source?.optInt("perpetualTransferEnable") == 1), "Staking Wallet" to (asset?.source?.optInt("stakingTransferEnable") == 1), "Simple Earn Wallet" to (asset?.source?.optInt("simpleEarnTransferEnable") == 1)).filter { it.second }.map { it.first }
    // Empty text or text that is not a decimal gives null, and every value derived from the amount
    // then shows a dash.
    val amountDecimal = amount.value.toBigDecimalOrNull()
    // Only details loaded for the currently selected network are used.
    val freshDetails = state.value.details?.takeIf { it.optString("id") == networkId.value }
    // Fee and minimum both come from the dynamicFee object of the fresh details, so both stay null
    // while freshDetails is null.
    val fee = freshDetails?.optJSONObject("dynamicFee")?.money("feeInToken")
    val minimum = freshDetails?.optJSONObject("dynamicFee")?.money("minWithdraw")
    // canAct is false while a request runs or while an earlier outcome is unknown. It gates the
    // submit buttons and the dialog's confirm button.
    val canAct = !state.value.busy && !state.value.uncertain
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The field states go in as MutableStates so the list items can write back to them.
        // onOpenAuth is wired in as the history action.
        connectedFundingItems(
            mode = route,
            onBack = onBack,
            onOpenHistory = onOpenAuth,
            asset = asset,
            networks = networks,
            policy = freshDetails,
            destinations = sources,
            amountEntered = amountDecimal,
            canSubmit = canAct,
            viewModel = model,
            screenState = state,
            authenticator = tfaEnabled,
            selectedAsset = walletId,
            sourceAccount = fromWallet,
            destinationAccount = toWallet,
            amount = amount,
            selectedNetwork = networkId,
            address = address,
            addressLabel = addressLabel,
            saveAddress = saveAddress,
            code = code,
            senderChoice = sender,
            sendingWallet = walletType,
            purpose = purpose,
            withdrawMemo = memo,
            pendingReview = previewing,
            confirmed = acknowledge,
            network = selected,
            scope = scope,
            clipboard = clipboard,
            withdrawalFee = fee,
            minimumWithdrawal = minimum,
        )
    }
    // The dialog needs both the review flag and a resolved asset. Dismissing it by any path only
    // clears the flag and keeps all entered fields.
    if (previewing.value && asset != null) {
        AlertDialog(
            onDismissRequest = { previewing.value = false },
            confirmButton = {
                confirmButton(route, model, asset, amount, fromWallet, toWallet, networkId, address, memo, tfaEnabled, canAct, previewing, code)
            },
            dismissButton = { cancelButton(previewing) },
            title = { confirmButtonTitle(route) },
            text = { confirmMessage(route, asset, selected, fee, amountDecimal, amount, fromWallet, toWallet, address, memo) },
        )
    }
}

/** The crypto deposit route: the funding screen in deposit mode, where no withdrawal code is asked. */
@Composable
fun ConnectedDepositScreen(model: FundingViewModel, onBack: () -> Unit, onOpenAuth: () -> Unit) =
    ConnectedFundingScreen(model, "deposit", false, onBack, onOpenAuth)

// List items of the connected funding screen: heading, status rows and the
// transfer, deposit and withdrawal forms for the selected asset.
private fun LazyListScope.connectedFundingItems(
    mode: String,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    asset: FundingAsset?,
    networks: List<FundingNetwork>,
    policy: JSONObject?,
    destinations: List<String>,
    amountEntered: BigDecimal?,
    canSubmit: Boolean,
    viewModel: FundingViewModel,
    screenState: State<FundingState>,
    authenticator: Boolean,
    selectedAsset: MutableState<String>,
    sourceAccount: MutableState<String>,
    destinationAccount: MutableState<String>,
    amount: MutableState<String>,
    selectedNetwork: MutableState<String>,
    address: MutableState<String>,
    addressLabel: MutableState<String>,
    saveAddress: MutableState<Boolean>,
    code: MutableState<String>,
    senderChoice: MutableState<String>,
    sendingWallet: MutableState<String>,
    purpose: MutableState<String>,
    withdrawMemo: MutableState<String>,
    pendingReview: MutableState<Boolean>,
    confirmed: MutableState<Boolean>,
    network: FundingNetwork?,
    scope: CoroutineScope,
    clipboard: Clipboard,
    withdrawalFee: BigDecimal?,
    minimumWithdrawal: BigDecimal?,
) {
    // Any mode other than deposit or withdraw gets the "Transfer" title.
    val fundingTitle = when (mode) {
        "deposit" -> "Deposit crypto"
        "withdraw" -> "Withdraw crypto"
        else -> "Transfer"
    }
    val fundingSubtitle = if (mode == "transfer") "Between your wallets" else null
    // The heading's refresh action reloads the model for the current mode, and its spinner follows
    // busy.
    fundingHeading(
        title = fundingTitle,
        subtitle = fundingSubtitle,
        refreshing = screenState.value.busy,
        onBack = onBack,
        onRefresh = { viewModel.refresh(mode) },
        onHistory = onOpenHistory,
    )
    // A fixed 4 dp box keeps room for the progress bar, so the items below do not shift when it
    // appears or hides.
    item { Box(Modifier.fillMaxWidth().height(4.dp)) { if (screenState.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth()) } }
    screenState.value.error?.let { item { StatusNote(it, true) } }
    screenState.value.message?.let { item { Text(it, color = gold) } }
    // Shown while the outcome of the last request is unknown. The outlined button calls reviewed
    // on the model, and its label comes from CheckedHistoryText.
    if (screenState.value.uncertain) item {
        StatusNote("Request outcome is unknown. Inspect history and balances before submitting again.", true)
        TextButton(onOpenHistory) { Text("Open history") }
        OutlinedButton(viewModel::reviewed, content = CheckedHistoryText)
    }
    // Shown only after loading ends with no error, so it never appears during the first load or
    // next to an error note.
    if (screenState.value.assets.isEmpty() && !screenState.value.busy && screenState.value.error == null) item {
        EmptyState("Funding assets unavailable", "Refresh this screen when the live asset registry responds.", Icons.Filled.AccountBalanceWallet)
    }

    // The asset picker is always added. With no assets, NativeChoice disables it.
    item { assetItem(selectedAsset, amount, destinationAccount, screenState) }

    if (asset != null) {
        // Only the exact mode "transfer" gets the wallet form; any other mode falls through to the
        // network-based deposit or withdrawal items.
        if (mode == "transfer") {
            item { walletTransferItem(asset, destinations, canSubmit, sourceAccount, destinationAccount, amount, pendingReview) }
        } else {
            // Shows the asset's available balance.
            item { SummaryLine("Spot wallet available", "${number(asset.available)} ${asset.symbol}") }
            item { networkItem(networks, selectedNetwork, asset) }
            if (networks.isEmpty()) item {
                Text("Every configured network for this asset is disabled or unavailable. This asset cannot be deposited or withdrawn until the assignment is repaired.", color = Color(0xFFFF8A80))
            }
            if (mode == "deposit") {
                // declaration is a nullable Boolean. true shows the questionnaire below, false
                // enables the address button, and null shows no questionnaire and leaves that
                // button disabled.
                if (screenState.value.declaration == true) {
                    item {
                        StatusNote("This product or certain destinations need a one-time confirmation before sending.", false)
                    }
                    item { NativeChoice("Sender", senderChoice.value, listOf("self" to "Myself", "other_person" to "Another person", "company" to "Company")) { senderChoice.value = it } }
                    item { NativeChoice("Sending wallet", sendingWallet.value, listOf("self_custody" to "Self-custody", "exchange" to "Exchange", "other" to "Other")) { sendingWallet.value = it } }
                    // The purpose text is cut to 120 characters as it is typed.
                    item { AccountField("Purpose of deposit", purpose.value, { purpose.value = it.take(120) }, tag = "deposit-purpose") }
                    item { Row(verticalAlignment = Alignment.Top) { Checkbox(checked = confirmed.value, onCheckedChange = { confirmed.value = it }); Text("I confirm these answers are accurate.", Modifier.weight(1f)) } }
                    // Continue needs the checkbox ticked and a non-blank purpose. Sender and
                    // wallet type always have a value from their defaults.
                    item { Button({ viewModel.declareAction(senderChoice, sendingWallet, purpose) }, enabled = canSubmit && confirmed.value && purpose.value.isNotBlank()) { Text("Continue") } }
                }
                // The address section appears once a network id is set. Its wording uses the
                // resolved network name, which is empty if the id is not in the filtered list.
                if (selectedNetwork.value.isNotBlank()) item {
                    Text("Send only ${asset.symbol} using ${network?.name.orEmpty()}. Using another network can lose funds.", color = muted)
                    // The minimum line needs loaded details for the current network. If the key is
                    // missing, a fallback text is shown.
                    policy?.let { Text("Minimum deposit: ${it.optString("minCurDeposit", "See network policy")} ${asset.symbol}") }
                    // Enabled only when the declaration is known to be false and no request is
                    // running or uncertain.
                    Button({ viewModel.addressAction(selectedNetwork) }, enabled = canSubmit && screenState.value.declaration == false) { Text("Show deposit address") }
                }
                // The address card needs both an address from the model and details for the
                // current network. Without either, no card is shown.
                screenState.value.address?.let { value -> policy?.let { policyValue ->
                    item {
                        SolidCard {
                            Text("Deposit ${asset.symbol} on ${network?.name.orEmpty()}", style = MaterialTheme.typography.titleLarge)
                            depositDetails(asset, network, value, policyValue, scope, clipboard, screenState)
                            Text("Sending any other asset to this address cannot be recovered.", color = gold)
                        }
                    }
                } }
            } else if (selectedNetwork.value.isNotBlank() && policy != null) {
                // The withdrawal form appears only when a network is chosen and its details are
                // loaded. Until then, none of the withdrawal fields are shown.
                item {
                    Text(
                        if (withdrawalFee != null && minimumWithdrawal != null) "Network fee: ${number(withdrawalFee)} ${asset.symbol}\nMinimum: ${number(minimumWithdrawal)} ${asset.symbol}" else "Fee quote unavailable. Refresh this network before submitting.",
                        color = muted,
                    )
                }
                // Saved entries match on asset symbol and the upper-cased network name.
                // saveWalletAddress upper-cases the name the same way, so addresses saved here
                // show up again.
                val addresses = screenState.value.addresses.filter { it.optString("asset") == asset.symbol && it.optString("network") == network?.name?.uppercase(Locale.ROOT) }
                if (addresses.isNotEmpty()) {
                    // The value is always "", so this acts as a picker that only copies an address
                    // into the field and never shows a selection. The id comes from the same list,
                    // so first finds an entry; with duplicate ids it takes the first.
                    item { NativeChoice("Saved address", "", addresses.map { it.optString("id") to it.optString("label") }) { id -> address.value = addresses.first { it.optString("id") == id }.optString("address") } }
                }
                // A scanned QR fills the address through this item. Typing in the field below
                // writes to the same state.
                item { withdrawalQrItem(asset, network, canSubmit, address, selectedNetwork, withdrawMemo, pendingReview) }
                item { AccountField("Destination address", address.value, { address.value = it }, tag = "withdraw-address") }
                item { AccountField("Memo / tag (if required)", withdrawMemo.value, { withdrawMemo.value = it }, tag = "withdraw-memo") }
                // Each keystroke passes through decimalInput before it is stored.
                item { AccountField("Amount (${asset.symbol})", amount.value, { amount.value = decimalInput(it) }, keyboardType = KeyboardType.Decimal, tag = "withdraw-amount") }
                item {
                    SolidCard {
                        SummaryLine("Network fee", "${withdrawalFee?.let { number(it) } ?: "—"} ${asset.symbol}")
                        // The received amount is amount minus fee, floored at zero. Example:
                        // amount 1.5 and fee 0.2 give 1.3; amount 0.1 and fee 0.2 give 0.
                        SummaryLine("You receive", "${if (amountEntered != null && withdrawalFee != null) number(amountEntered.subtract(withdrawalFee).max(BigDecimal.ZERO)) else "—"} ${asset.symbol}")
                    }
                }
                // The code is cut to 6 characters, and its label follows whether an authenticator
                // is enabled.
                item { AccountField(if (authenticator) "Authenticator code" else "Email verification code", code.value, { code.value = it.take(6) }, tag = "withdraw-code") }
                // The email code button is offered only when no authenticator is enabled.
                if (!authenticator) item { TextButton(viewModel::sendCode, enabled = canSubmit) { Text("Send email code") } }
                item {
                    // The review step opens only once fee, minimum, amount and destination are known.
                    if (canSubmit &&
                        withdrawalFee != null &&
                        amountEntered != null &&
                        amountEntered >= (minimumWithdrawal ?: BigDecimal.ZERO) &&
                        amountEntered > withdrawalFee &&
                        address.value.isNotBlank() &&
                        code.value.isNotBlank()
                    ) {
                        // Example: with minimum 0.01 and fee 0.2, an amount of 0.15 meets the
                        // minimum but is not above the fee, so the disabled placeholder shows. An
                        // amount of 0.3 with an address and a code opens review. A null minimum
                        // counts as zero.
                        Button({ pendingReview.value = true }) {
                            Text("Review network fee")
                        }
                    } else {
                        // One disabled placeholder stands in for every unmet condition above,
                        // whatever the cause.
                        OutlinedButton({}, enabled = false) { Text("Fee quote required before confirmation") }
                    }
                }
                // Tapping the row flips saveAddress, which shows or hides the label field and the
                // save button below.
                item { DisclosureRow("Save this address", "Use this destination again", saveAddress.value) { saveAddress.value = !saveAddress.value } }
                if (saveAddress.value) item {
                    AccountField("Address label", addressLabel.value, { addressLabel.value = it.take(60) }, tag = "address-label")
                    // The label state goes into saveWalletAddress's walletAddressState slot and
                    // the destination address into addressState. Both must be non-blank.
                    OutlinedButton({ saveWalletAddress(viewModel, asset, network, addressLabel, address) }, enabled = canSubmit && addressLabel.value.isNotBlank() && address.value.isNotBlank()) { Text("Save address") }
                }
            }
        }
    }
}

/**
 * Lists each asset by walletId with "symbol · name". The icon renderer looks the asset up again in
 * the current state and takes its image from the "image" key of source. The third state that the
 * screen passes in is the transfer destination wallet.
 */
@Composable
private fun LazyItemScope.assetItem(
    selectedAsset: MutableState<String>,
    amount: MutableState<String>,
    transferMemo: MutableState<String>,
    state: State<FundingState>,
) {
    val selected = selectedAsset.value
    val assets = state.value.assets
    NativeChoice(
        label = "Asset",
        value = selected,
        options = assets.map { asset -> asset.walletId to "${asset.symbol} · ${asset.name}" },
        optionIcon = { walletId ->
            state.value.assets.firstOrNull { asset -> asset.walletId == walletId }?.let { asset ->
                CoinMark(
                    symbol = asset.symbol,
                    iconUrl = asset.source.optString("image"),
                )
            }
        },
        onChange = remember(selectedAsset, amount, transferMemo) {
            { value ->
                // A new asset clears the amount and the second transfer field.
                selectedAsset.value = value
                amount.value = ""
                transferMemo.value = ""
            }
        },
    )
}

/**
 * Connects WalletTransferForm's callbacks to the screen's states. Each lambda is remembered with
 * its states as keys, so the form gets the same instances across recompositions.
 */
@Composable
private fun LazyItemScope.walletTransferItem(
    asset: FundingAsset,
    wallets: List<String>,
    enabled: Boolean,
    fromWallet: MutableState<String>,
    toWallet: MutableState<String>,
    amount: MutableState<String>,
    submitted: MutableState<Boolean>,
) {
    WalletTransferForm(
        asset = asset,
        wallets = wallets,
        from = fromWallet.value,
        to = toWallet.value,
        amount = amount.value,
        enabled = enabled,
        onFromChange = remember(fromWallet, toWallet) {
            { value ->
                fromWallet.value = value
                // A new source empties the destination, so a destination chosen for another source
                // is never carried over.
                toWallet.value = ""
            }
        },
        onToChange = remember(toWallet) {
            { value ->
                toWallet.value = value
            }
        },
        onAmountChange = remember(amount) {
            { value ->
                amount.value = decimalInput(value)
            }
        },
        onSwap = remember(fromWallet, toWallet) {
            {
                // Exchange the two wallets.
                val nextTo = fromWallet.value
                // The old source is held in nextTo first, because after this assignment fromWallet
                // no longer holds it and the destination would receive its own value back.
                fromWallet.value = toWallet.value
                // Example: from "Main Wallet" and to "P2P Wallet" become from "P2P Wallet" and to
                // "Main Wallet".
                toWallet.value = nextTo
            }
        },
        onSubmit = remember {
            {
                // Submitting only opens the review dialog. The transfer itself starts from the
                // dialog's confirm button.
                submitted.value = true
            }
        },
    )
}

/**
 * The options are the networks already filtered for the route. An id with no match draws the mark
 * with an empty network name.
 */
@Composable
private fun LazyItemScope.networkItem(
    networks: List<FundingNetwork>,
    selectedNetwork: MutableState<String>,
    asset: FundingAsset,
) {
    val selected = selectedNetwork.value
    NativeChoice(
        label = "Network",
        value = selected,
        options = networks.map { network -> network.id to network.name },
        optionIcon = { id ->
            val network = networks.firstOrNull { it.id == id }
            NetworkMark(
                network = network?.name.orEmpty(),
                nativeAsset = asset.symbol,
            )
        },
        onChange = remember(selectedNetwork) {
            { value ->
                selectedNetwork.value = value
            }
        },
    )
}

/**
 * Reads the three answers when called, not when declared, so any field left empty is passed on as
 * an empty string.
 */
private fun FundingViewModel.declareAction(
    sender: MutableState<String>,
    walletType: MutableState<String>,
    purpose: MutableState<String>,
) {
    // Passes the three answers to the model's declare call, named by parameter.
    declare(
        sender = sender.value,
        walletType = walletType.value,
        purpose = purpose.value,
    )
}

/**
 * Reads the network id when the button is clicked, so the latest selection is requested.
 */
private fun FundingViewModel.addressAction(selectedNetwork: MutableState<String>) {
    address(selectedNetwork.value)
}

// The deposit address details and the withdrawal QR and confirm-button items.
@Composable
private fun ColumnScope.depositDetails(
    asset: FundingAsset,
    network: FundingNetwork?,
    address: String,
    extras: JSONObject?,
    scope: CoroutineScope,
    clipboard: Clipboard,
    fundingState: State<FundingState>,
) {
    Text(asset.symbol + " · " + (network?.name.orEmpty()), color = gold)
    // The QR code encodes only the address. The memo, if any, is shown and copied separately
    // below.
    DepositQrCode(address)
    Text("Deposit address", style = MaterialTheme.typography.titleMedium)
    SelectionContainer { Text(address) }
    // The memo comes from the "memo" key, or from "tag" when memo is blank. With no address data
    // it is null and the memo block is skipped.
    val memo = fundingStateOf(fundingState).addressData?.let {
        it.optString("memo").ifBlank { it.optString("tag") }
    }
    // A JSON null may come back from optString as the literal text "null".
    if (!memo.isNullOrBlank() && memo != "null") {
        Text("Required memo / tag", color = gold)
        SelectionContainer { Text(memo) }
        Text("Include this memo separately when sending. The address QR does not include it.", color = muted)
        // The copy runs in the screen's coroutine scope, launched from the click handler.
        TextButton({ scope.launch { CopyDepositMemoAction(clipboard, memo).copy() } }) { Text("Copy memo/tag") }
    }
    // The confirmations line appears whenever address data exists, with fallback text when the key
    // is missing.
    fundingStateOf(fundingState).addressData?.let { data ->
        Text("Confirmations: ${data.optString("confirmations", "See network policy")}", color = muted)
    }
    // A non-blank tagContent from the network details is shown as an extra notice.
    extras?.optString("tagContent")?.takeIf { it.isNotBlank() }?.let { depositNotice ->
        Text(depositNotice, color = gold)
    }
    TextButton({ scope.launch { CopyDepositAddressAction(clipboard, address).copy() } }) { Text("Copy address") }
}
/**
 * The key here is the selected network id, passed in as assetState, together with the asset
 * symbol. A change to either recreates the QR input and drops any state it remembers. A scan
 * writes the address, clears the memo and closes the review dialog, so a changed destination must
 * be reviewed again.
 */
@Composable
private fun LazyItemScope.withdrawalQrItem(
    asset: FundingAsset,
    network: FundingNetwork?,
    enabled: Boolean,
    addressState: MutableState<String>,
    assetState: MutableState<String>,
    memoState: MutableState<String>,
    confirmState: MutableState<Boolean>,
) {
    key(assetState.value, asset.symbol) {
        WithdrawalQrInput(
            network?.name.orEmpty(),
            enabled,
        ) {
            setAddress(addressState, it)
            setMemo(memoState, "")
            confirmState.value = false
        }
    }
}
/**
 * Enabled only with a 6-character code, a non-blank memo, and an amount that meets the minimum,
 * exceeds the floor and is at most the available balance. Example: floor 0.2, minimum 0.5 and
 * available 3 accept 0.5 up to 3 and reject 0.4 and 3.1.
 */
@Composable
private fun LazyItemScope.withdrawButtonItem(
    enabled: Boolean,
    floor: BigDecimal?,
    minimum: BigDecimal?,
    amount: BigDecimal?,
    asset: FundingAsset,
    confirmState: MutableState<Boolean>,
    codeState: MutableState<String>,
    memoState: MutableState<String>,
) {
    Button(
        { confirmState.value = true },
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled && floor != null && minimum != null &&
            codeState.value.length == 6 && memoState.value.isNotBlank() &&
            amount != null && amount >= minimum &&
            amount > floor && amount <= asset.available,
    ) { Text("Withdraw") }
}

/**
 * Returns the state's value at the moment of the call.
 */
private fun fundingStateOf(state: State<FundingState>): FundingState = state.value

/**
 * Each setter below writes the given value into its state without any check.
 */
private fun setDestination(state: MutableState<String>, value: String) { state.value = value }

private fun setAmount(state: MutableState<String>, value: String) { state.value = value }

private fun setAddress(state: MutableState<String>, value: String) { state.value = value }

private fun setMemo(state: MutableState<String>, value: String) { state.value = value }

private fun setWalletAddress(state: MutableState<String>, value: String) { state.value = value }

private fun setNetwork(state: MutableState<String>, value: String) { state.value = value }

private fun setCode(state: MutableState<String>, value: String) { state.value = value }

private fun setRecipient(state: MutableState<String>, value: String) { state.value = value }

private fun setNote(state: MutableState<String>, value: String) { state.value = value }

private fun setAsset(state: MutableState<String>, value: String) { state.value = value }

private fun setSymbol(state: MutableState<String>, value: String) { state.value = value }

private fun setAmountText(state: MutableState<String>, value: String) { state.value = value }

/**
 * The network name is upper-cased to match the saved-address filter in the withdrawal form. A null
 * network sends an empty name.
 */
private fun saveWalletAddress(
    model: FundingViewModel,
    asset: FundingAsset,
    network: FundingNetwork?,
    walletAddressState: MutableState<String>,
    addressState: MutableState<String>
) {
    model.saveAddress(
        asset.symbol,
        network?.name.orEmpty().uppercase(),
        walletAddressState.value,
        addressState.value,
    )
}

/**
 * Every route other than "transfer" gets the withdrawal title.
 */
@Composable
private fun confirmButtonTitle(route: String) {
    Text(if (route == "transfer") "Confirm wallet transfer" else "Confirm withdrawal")
}

/**
 * Builds the review text from the live field states. Transfers show the amount and the "from → to"
 * wallets. Withdrawals show amount, network, address, memo ("None" when blank), fee and the amount
 * received.
 */
@Composable
private fun confirmMessage(
    route: String,
    asset: FundingAsset,
    network: FundingNetwork?,
    fee: BigDecimal?,
    amountEntered: BigDecimal?,
    amountState: MutableState<String>,
    fromWalletState: MutableState<String>,
    toWalletState: MutableState<String>,
    addressState: MutableState<String>,
    memoState: MutableState<String>
) {
    Text(
        if (route == "transfer") {
            val amount = amountState.value
            val symbol = asset.symbol
            val from = fromWalletState.value
            val to = toWalletState.value
            "$amount ${symbol}\n${from} → ${to}"
        } else {
            val amount = amountState.value
            val symbol = asset.symbol
            val net = network?.name
            val destination = addressState.value
            val memoRaw = memoState.value
            val memo = memoRaw.ifBlank { "None" }
            val activationFee = fee?.let { number(it) }
            val activationSymbol = asset.symbol
            // Amount after the fee, never below zero; shown as a dash when either value is unknown.
            val youReceive = if (amountEntered != null && fee != null) {
                number(amountEntered.subtract(fee).max(BigDecimal.ZERO))
            } else "—"
            val receiveSymbol = asset.symbol
            "$amount $symbol\n$net\n$destination\nMemo: $memo\nFee: ${activationFee} ${activationSymbol}\nYou receive: $youReceive $receiveSymbol\nCheck every detail before sending."
        }
    )
}

/**
 * The click handler closes the dialog first and then reads every field at click time. A transfer
 * sends asset, amount and both wallets. A withdrawal sends network id, amount, address, memo, code
 * and the authenticator flag.
 */
@Composable
private fun confirmButton(
    route: String,
    model: FundingViewModel,
    asset: FundingAsset,
    amountState: MutableState<String>,
    fromWalletState: MutableState<String>,
    toWalletState: MutableState<String>,
    networkIdState: MutableState<String>,
    addressState: MutableState<String>,
    memoState: MutableState<String>,
    authenticator: Boolean,
    enabled: Boolean,
    confirmVisibleState: MutableState<Boolean>,
    codeState: MutableState<String>
) {
    TextButton(
        onClick = remember(
            route, model, asset, amountState, fromWalletState, toWalletState, networkIdState, addressState, memoState, authenticator,
        ) {
            {
                confirmVisibleState.value = false
                if (route == "transfer") {
                    model.transfer(
                        asset, amountState.value, fromWalletState.value,
                        toWalletState.value,
                    )
                } else {
                    // The code is read and passed to withdraw before the field is cleared below.
                    model.withdraw(
                        networkIdState.value, amountState.value,
                        addressState.value, memoState.value,
                        codeState.value, authenticator,
                    )
                    // The one-time code is cleared after each withdrawal attempt.
                    setCode(codeState, "")
                }
            }
        },
        enabled = enabled,
    ) { Text("Confirm") }
}

/**
 * Cancel only hides the dialog and leaves every entered field as it was.
 */
@Composable
private fun cancelButton(confirmVisibleState: MutableState<Boolean>) {
    TextButton(onClick = remember { { confirmVisibleState.value = false } }) { Text("Cancel") }
}

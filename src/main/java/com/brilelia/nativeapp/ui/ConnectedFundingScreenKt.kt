package com.brilelia.nativeapp.ui

import android.content.ClipData
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.funding.FundingNetwork
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number

import java.math.BigDecimal
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// List items of the connected funding screen: heading, status rows and the
// transfer, deposit and withdrawal forms for the selected asset.
private fun LazyListScope.connectedFundingItems(
    mode: String,
    onBack: () -> Unit,
    onOpenHistory: () -> Unit,
    asset: FundingAsset?,
    networks: List<FundingNetwork>,
    policy: JSONObject?,
    destinations: List<FundingAsset>,
    amountEntered: BigDecimal?,
    canSubmit: Boolean,
    viewModel: FundingViewModel,
    screenState: State<FundingUiState>,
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
    // Unrecognised mode strings get the "Transfer" title.
    val fundingTitle = when (mode) {
        "deposit" -> "Deposit crypto"
        "withdraw" -> "Withdraw crypto"
        else -> "Transfer"
    }
    val fundingSubtitle = if (mode == "transfer") "Between your wallets" else null
    fundingHeading(
        title = fundingTitle,
        subtitle = fundingSubtitle,
        refreshing = screenState.value.busy,
        onBack = onBack,
        onRefresh = { viewModel.refresh(mode) },
        onHistory = onOpenHistory,
    )
    // The fixed 4dp box keeps the list from shifting when the progress bar appears or disappears.
    item { Box(Modifier.fillMaxWidth().height(4.dp)) { if (screenState.value.busy) LinearProgressIndicator(Modifier.fillMaxWidth()) } }
    screenState.value.error?.let { item { StatusNote(it, true) } }
    screenState.value.message?.let { item { Text(it, color = gold) } }
    // After an uncertain outcome, the user is pointed at history and balances before anything is
    // sent twice.
    if (screenState.value.uncertain) item {
        StatusNote("Request outcome is unknown. Inspect history and balances before submitting again.", true)
        TextButton(onOpenHistory) { Text("Open history") }
        OutlinedButton(viewModel::retryLast) { Text("Retry now") }
    }
    // The empty state is hidden while loading and when an error note is already showing.
    if (screenState.value.assets.isEmpty() && !screenState.value.busy && screenState.value.error == null) item {
        EmptyState("Funding assets unavailable", "Refresh this screen when the live asset registry responds.", Icons.Filled.AccountBalanceWallet)
    }

    item { assetSelector(screenState, selectedAsset, amount, destinationAccount) }

    if (asset != null) {
        // Any mode other than "transfer" takes the network path, and any mode other than "deposit"
        // there falls into the withdrawal branch.
        if (mode == "transfer") {
            item { assetTransferSection(asset, destinations, canSubmit, sourceAccount, destinationAccount, amount, pendingReview) }
        } else {
            item { SummaryLine("Spot wallet available", "${number(asset.available)} ${asset.symbol}") }
            item { networkSelector(asset, networks, selectedNetwork) }
            // The network selector is still shown above this warning, but it has no choices to
            // offer.
            if (networks.isEmpty()) item {
                Text("Every configured network for this asset is disabled or unavailable. This asset cannot be deposited or withdrawn until the assignment is repaired.", color = Color(0xFFFF8A80))
            }
            if (mode == "deposit") {
                // Only an explicit true shows the declaration form. A null declaration shows
                // neither the form nor an enabled address button.
                if (screenState.value.declaration == true) {
                    item {
                        StatusNote("This product or certain destinations need a one-time confirmation before sending.", false)
                    }
                    item { NativeChoice("Sender", senderChoice.value, listOf("self" to "Myself", "other_person" to "Another person", "company" to "Company")) { senderChoice.value = it } }
                    item { NativeChoice("Sending wallet", sendingWallet.value, listOf("self_custody" to "Self-custody", "exchange" to "Exchange", "other" to "Other")) { sendingWallet.value = it } }
                    // Purpose text is capped at 120 characters.
                    item { AccountField("Purpose of deposit", purpose.value, { purpose.value = it.take(120) }, tag = "deposit-purpose") }
                    item { Row(verticalAlignment = Alignment.Top) { Checkbox(checked = confirmed.value, onCheckedChange = { confirmed.value = it }); Text("I confirm these answers are accurate.", Modifier.weight(1f)) } }
                    item { Button({ viewModel.submitDeclaration(senderChoice.value, sendingWallet.value, purpose.value) }, enabled = canSubmit && confirmed.value && purpose.value.isNotBlank()) { Text("Continue") } }
                }
                if (selectedNetwork.value.isNotBlank()) item {
                    Text("Send only ${asset.symbol} using ${network?.name.orEmpty()}. Using another network can lose funds.", color = muted)
                    // If the policy has no minCurDeposit key, the fallback wording is shown in
                    // place of a number.
                    policy?.let { Text("Minimum deposit: ${it.optString("minCurDeposit", "See network policy")} ${asset.symbol}") }
                    // The address can be requested only when declaration is exactly false. While
                    // it is still null (unknown), the button stays disabled, and while it is true
                    // the declaration form above must be submitted first.
                    Button({ viewModel.load("deposit", selectedNetwork.value) }, enabled = canSubmit && screenState.value.declaration == false) { Text("Show deposit address") }
                }
                // The address card needs both a loaded address and a network policy. An address
                // without a policy is not displayed.
                screenState.value.address?.let { value -> policy?.let { policyValue ->
                    item {
                        SolidCard {
                            Text("Deposit ${asset.symbol} on ${network?.name.orEmpty()}", style = MaterialTheme.typography.titleLarge)
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // FilterQuality.None keeps the QR modules hard-edged when the
                                // bitmap is scaled to 132dp. The white background and inner
                                // padding give the code a light margin so it scans on dark themes.
                                Image(qrBitmap(value).asImageBitmap(), "Deposit address QR code", Modifier.size(132.dp).clip(MaterialTheme.shapes.medium).background(Color.White).padding(12.dp), filterQuality = FilterQuality.None)
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    OutlinedButton({ scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Deposit address", value))) } }) { Icon(Icons.Filled.ContentCopy, null); Text("Copy address") }
                                }
                            }
                            screenState.value.address_expiry?.takeIf { it.isNotBlank() }?.let {
                                SummaryLine("Valid until", it, "Send before expiry so the network can confirm normally.")
                            }
                            Text("Sending any other asset to this address cannot be recovered.", color = gold)
                            // minConfirm takes precedence over minConfirmations, and a policy with
                            // neither key falls back to 1.
                            Text("Required confirmations: ${policyValue.optInt("minConfirm", policyValue.optInt("minConfirmations", 1))}", color = muted)
                        }
                    }
                } }
            } else if (selectedNetwork.value.isNotBlank() && policy != null) {
                item {
                    Text(
                        if (withdrawalFee != null && minimumWithdrawal != null) "Network fee: ${number(withdrawalFee)} ${asset.symbol}\nMinimum: ${number(minimumWithdrawal)} ${asset.symbol}" else "Fee quote unavailable. Refresh this network before submitting.",
                        color = muted,
                    )
                }
                // Saved entries must match both the asset symbol and the network name uppercased
                // with Locale.ROOT, so device locale cannot change the casing. When no network is
                // selected, the comparison is against null and no entry matches.
                val addresses = screenState.value.saved.filter { it.optString("asset") == asset.symbol && it.optString("network") == network?.name?.uppercase(Locale.ROOT) }
                if (addresses.isNotEmpty()) {
                    // The empty selected value leaves no saved entry preselected. Picking one
                    // overwrites the destination address field, and if two entries share an id,
                    // the first one wins.
                    item { NativeChoice("Saved address", "", addresses.map { it.optString("id") to it.optString("label") }) { id -> address.value = addresses.first { it.optString("id") == id }.optString("address") } }
                }
                item { withdrawSection(asset, network, canSubmit, address, selectedNetwork, code, pendingReview) }
                item { AccountField("Destination address", address.value, { address.value = it }, tag = "withdraw-address") }
                item { AccountField("Memo / tag (if required)", withdrawMemo.value, { withdrawMemo.value = it }, tag = "withdraw-memo") }
                item { AccountField("Amount (${asset.symbol})", amount.value, { amount.value = decimalInput(it) }, keyboardType = KeyboardType.Decimal, tag = "withdraw-amount") }
                item {
                    SolidCard {
                        SummaryLine("Network fee", "${withdrawalFee?.let { number(it) } ?: "—"} ${asset.symbol}")
                        // The received amount is the entered amount minus the fee, clamped at
                        // zero. For example, 0.5 with a fee of 0.0005 shows 0.4995, while 0.0001
                        // with the same fee shows 0 instead of a negative number.
                        SummaryLine("You receive", "${if (amountEntered != null && withdrawalFee != null) number(amountEntered.subtract(withdrawalFee).max(BigDecimal.ZERO)) else "—"} ${asset.symbol}")
                    }
                }
                // The verification code is truncated to 6 characters.
                item { AccountField(if (authenticator) "Authenticator code" else "Email verification code", code.value, { code.value = it.take(6) }, tag = "withdraw-code") }
                // The email code request is offered only when no authenticator is configured.
                if (!authenticator) item { TextButton(viewModel::requestEmailCode, enabled = canSubmit) { Text("Send email code") } }
                // A missing minimum counts as zero. The amount must be strictly greater than the
                // fee, so the review never opens for a withdrawal that would deliver nothing.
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
                        // This only raises pendingReview and does not submit the withdrawal.
                        Button({ pendingReview.value = true }) {
                            Text("Review network fee")
                        }
                    } else {
                        OutlinedButton({}, enabled = false) { Text("Fee quote required before confirmation") }
                    }
                }
                item { DisclosureRow("Save this address", "Use this destination again", saveAddress.value) { saveAddress.value = !saveAddress.value } }
                if (saveAddress.value) item {
                    // The label is capped at 60 characters, and saving requires both a label and
                    // an address.
                    AccountField("Address label", addressLabel.value, { addressLabel.value = it.take(60) }, tag = "address-label")
                    OutlinedButton({ viewModel.saveAddress(asset, network, addressLabel.value, address.value) }, enabled = canSubmit && addressLabel.value.isNotBlank() && address.value.isNotBlank()) { Text("Save address") }
                }
            }
        }
    }
}

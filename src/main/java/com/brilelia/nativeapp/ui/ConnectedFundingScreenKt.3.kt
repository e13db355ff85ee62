package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.funding.FundingNetwork
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file holds part of the funding screen's top-level composables: the deposit
// address details and the withdrawal QR and confirm-button items. It relies on
// state helpers declared elsewhere in the file:
//   private fun currentFunding(state: State<FundingState>): FundingState
//   private fun networkKey(state: MutableState<String>): String
//   private fun memoText(state: MutableState<String>): String
//   private fun codeText(state: MutableState<String>): String
//   private fun setAddress(state: MutableState<String>, value: String)
//   private fun setMemo(state: MutableState<String>, value: String)
//   private fun setConfirmed(state: MutableState<Boolean>, value: Boolean)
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
    // Only the address is passed in, so the QR cannot carry the memo.
    DepositQrCode(address)
    Text("Deposit address", style = MaterialTheme.typography.titleMedium)
    SelectionContainer { Text(address) }
    // Reads "memo" first and falls back to "tag" only when memo is missing or blank. optString
    // returns "" for a missing key, so the fallback still ends with a string.
    val memo = currentFunding(fundingState).addressData?.let {
        it.optString("memo").ifBlank { it.optString("tag") }
    }
    // A JSON null may come back from optString as the literal text "null".
    if (!memo.isNullOrBlank() && memo != "null") {
        Text("Required memo / tag", color = gold)
        SelectionContainer { Text(memo) }
        Text("Include this memo separately when sending. The address QR does not include it.", color = muted)
        TextButton({ scope.launch { copyToClipboard(clipboard, memo) } }) { Text("Copy memo/tag") }
    }
    // When the key is absent, the fallback text is shown instead of a count.
    currentFunding(fundingState).addressData?.let { data ->
        Text("Confirmations: ${data.optString("confirmations", "See network policy")}", color = muted)
    }
    extras?.optString("tagContent")?.takeIf { it.isNotBlank() }?.let { depositNotice ->
        Text(depositNotice, color = gold)
    }
    TextButton({ scope.launch { copyToClipboard(clipboard, address) } }) { Text("Copy address") }
}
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
    // Keying on the selected network and asset symbol drops WithdrawalQrInput's remembered state
    // whenever either changes, so a scan from one network is not shown under another.
    key(networkKey(assetState), asset.symbol) {
        WithdrawalQrInput(
            network?.name.orEmpty(),
            enabled,
        ) {
            // A new scanned address clears the memo and any confirmation, so neither carries over
            // to the new destination.
            setAddress(addressState, it)
            setMemo(memoState, "")
            setConfirmed(confirmState, false)
        }
    }
}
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
    // Pressing only sets the confirmation flag. It is enabled only with a six-character code and a
    // non-blank memo, and with an amount where amount >= minimum, amount > floor (strict) and
    // amount <= available. With minimum 10, floor 2 and available 50, amounts from 10 to 50 enable
    // it.
    Button(
        { setConfirmed(confirmState, true) },
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled && floor != null && minimum != null &&
            codeText(codeState).length == 6 && memoText(memoState).isNotBlank() &&
            amount != null && amount >= minimum &&
            amount > floor && amount <= asset.available,
    ) { Text("Withdraw") }
}

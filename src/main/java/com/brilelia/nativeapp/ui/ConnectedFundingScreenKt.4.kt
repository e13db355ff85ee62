package com.brilelia.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.funding.FundingNetwork
import com.brilelia.nativeapp.feature.funding.FundingState
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.ui.design.number
import java.math.BigDecimal

private fun fundingStateOf(state: State<FundingState>): FundingState = state.value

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

private fun saveWalletAddress(
    model: FundingViewModel,
    asset: FundingAsset,
    network: FundingNetwork?,
    walletAddressState: MutableState<String>,
    addressState: MutableState<String>
) {
    // The network name is sent upper-cased, or as an empty string when no network is selected.
    model.saveAddress(
        asset.symbol,
        network?.name.orEmpty().uppercase(),
        walletAddressOf(walletAddressState),
        addressOf(addressState),
    )
}

@Composable
private fun confirmButtonTitle(s: String) {
    // Any mode other than "transfer" is treated as a withdrawal, both here and in the message and
    // button below.
    Text(if (s == "transfer") "Confirm wallet transfer" else "Confirm withdrawal")
}

@Composable
private fun confirmMessage(
    s: String,
    asset: FundingAsset,
    network: FundingNetwork?,
    decimal: BigDecimal?,
    decimal1: BigDecimal?,
    amountState: MutableState<String>,
    recipientState: MutableState<String>,
    noteState: MutableState<String>,
    addressState: MutableState<String>,
    memoState: MutableState<String>
) {
    Text(
        if (s == "transfer") {
            val amount = amountOf(amountState)
            val symbol = asset.symbol
            val recipient = recipientOf(recipientState)
            val note = noteOf(noteState)
            "$amount ${symbol}\n${recipient} → ${note}"
        } else {
            val amount = amountOf(amountState)
            val symbol = asset.symbol
            val net = network?.name
            val destination = addressOf(addressState)
            val memoRaw = memoOf(memoState)
            // A blank or whitespace-only memo is shown as "None" instead of an empty line.
            val memo = memoRaw.ifBlank { "None" }
            val activationFee = decimal?.let { number(it) }
            val activationSymbol = asset.symbol
            // Amount after the fee, never below zero; shown as a dash when either value is unknown.
            val youReceive = if (decimal1 != null && decimal != null) {
                // With an amount of 10 and a fee of 0.5 this shows 9.5; a fee of 12 shows 0.
                number(decimal1.subtract(decimal).max(BigDecimal.ZERO))
            } else "—"
            val receiveSymbol = asset.symbol
            "$amount $symbol\n$net\n$destination\nMemo: $memo\nFee: ${activationFee} ${activationSymbol}\nYou receive: $youReceive $receiveSymbol\nCheck every detail before sending."
        }
    )
}

@Composable
private fun confirmButton(
    s: String,
    model: FundingViewModel,
    asset: FundingAsset,
    amountState: MutableState<String>,
    recipientState: MutableState<String>,
    noteState: MutableState<String>,
    destinationState: MutableState<String>,
    addressState: MutableState<String>,
    memoState: MutableState<String>,
    z: Boolean,
    z1: Boolean,
    confirmVisibleState: MutableState<Boolean>,
    codeState: MutableState<String>
) {
    // The click handler is cached and rebuilt only when one of the listed keys changes.
    TextButton(
        onClick = remember(
            s, model, asset, amountState, recipientState, noteState, destinationState, addressState, memoState, z,
        ) {
            {
                // The dialog is hidden before the request is made, so it closes whichever branch
                // runs.
                setConfirmVisible(confirmVisibleState, false)
                if (s == "transfer") {
                    model.transfer(
                        asset, amountOf(amountState), recipientOf(recipientState),
                        noteOf(noteState),
                    )
                } else {
                    model.withdraw(
                        destinationOf(destinationState), amountOf(amountState),
                        addressOf(addressState), memoOf(memoState),
                        codeOf(codeState), z,
                    )
                    // The one-time code is cleared after each withdrawal attempt.
                    setCode(codeState, "")
                }
            }
        },
        enabled = z1,
    ) { Text("Confirm") }
}

@Composable
private fun cancelButton(confirmVisibleState: MutableState<Boolean>) {
    // With no keys, the handler is created once and keeps the first state object it was given.
    TextButton(onClick = remember { { setConfirmVisible(confirmVisibleState, false) } }) { Text("Cancel") }
}

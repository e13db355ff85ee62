package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.funding.FundingNetwork
import com.brilelia.nativeapp.feature.funding.FundingState
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.ui.design.CoinMark
import com.brilelia.nativeapp.ui.design.NetworkMark

/**
 * Shows the icon for an option only when its walletId is found in the current asset list. An
 * unmatched id shows no icon.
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
        selected = selected,
        options = assets.map { asset -> asset.walletId to "${asset.symbol} · ${asset.name}" },
        leading = { walletId ->
            state.value.assets.firstOrNull { asset -> asset.walletId == walletId }?.let { asset ->
                CoinMark(
                    symbol = asset.symbol,
                    iconUrl = asset.source.optString("image"),
                )
            }
        },
        onSelected = remember(selectedAsset, amount, transferMemo) {
            { value ->
                // A new asset clears the amount and the second transfer field.
                selectedAsset.value = value
                amount.value = ""
                transferMemo.value = ""
            }
        },
    )
}

@Composable
private fun LazyItemScope.walletTransferItem(
    asset: FundingAsset,
    transferAssets: List<FundingAsset>,
    isSwapSubmitting: Boolean,
    transferTo: MutableState<String>,
    transferMemo: MutableState<String>,
    amount: MutableState<String>,
    submitted: MutableState<Boolean>,
) {
    WalletTransferForm(
        asset = asset,
        transferAssets = transferAssets,
        to = transferTo.value,
        memo = transferMemo.value,
        amount = amount.value,
        isSubmitting = isSwapSubmitting,
        onToChange = remember(transferTo, transferMemo) {
            { value ->
                transferTo.value = value
                // Any edit to the recipient empties the memo, so a memo is never carried over to a
                // different recipient.
                transferMemo.value = ""
            }
        },
        onMemoChange = remember(transferMemo) {
            { value ->
                transferMemo.value = value
            }
        },
        onAmountChange = remember(amount) {
            { value ->
                amount.value = decimalInput(value)
            }
        },
        onSwap = remember(transferTo, transferMemo) {
            {
                // Exchange the values of the two transfer fields.
                val nextTo = transferTo.value
                // The old recipient is held in nextTo first, because after this assignment
                // transferTo no longer holds it and the memo would receive its own value back.
                transferTo.value = transferMemo.value
                transferMemo.value = nextTo
            }
        },
        onSubmit = remember {
            {
                submitted.value = true
            }
        },
    )
}

/**
 * An id missing from networks still draws a NetworkMark, with an empty network name.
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
        selected = selected,
        options = networks.map { network -> network.id to network.name },
        leading = { id ->
            val network = networks.firstOrNull { it.id == id }
            NetworkMark(
                network = network?.name.orEmpty(),
                asset = asset.symbol,
            )
        },
        onSelected = remember(selectedNetwork) {
            { value ->
                selectedNetwork.value = value
            }
        },
    )
}

/**
 * Reads the three values when called, not when declared, so any field left empty is passed on as
 * an empty string.
 */
private fun FundingViewModel.declareAction(
    selectedAsset: MutableState<String>,
    selectedNetwork: MutableState<String>,
    amount: MutableState<String>,
) {
    declare(
        walletId = selectedAsset.value,
        networkId = selectedNetwork.value,
        amount = amount.value,
    )
}

private fun FundingViewModel.addressAction(selectedNetwork: MutableState<String>) {
    address(selectedNetwork.value)
}

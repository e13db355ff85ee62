package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.spot.money

@Composable
fun ConnectedFundingScreen(
    model: FundingViewModel,
    mode: String,
    authenticator: Boolean,
    onBack: () -> Unit,
    onHistory: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    var switchingNetwork by rememberSaveable { mutableStateOf(false) }
    // Keyed on mode, so switching mode resets these fields to empty. The fields saved without a
    // key below keep their values across mode changes.
    var walletId by rememberSaveable(mode) { mutableStateOf("") }
    var networkId by rememberSaveable(mode) { mutableStateOf("") }
    var amount by rememberSaveable(mode) { mutableStateOf("") }
    var address by rememberSaveable(mode) { mutableStateOf("") }
    var code by rememberSaveable(mode) { mutableStateOf("") }
    var memo by rememberSaveable(mode) { mutableStateOf("") }
    // Not saveable, unlike its neighbours, so this value is lost when the activity is recreated.
    var refresh by remember { mutableStateOf("") }
    var fromWallet by rememberSaveable { mutableStateOf("Main Wallet") }
    var withdrawFee by rememberSaveable { mutableStateOf("") }
    // Not saveable, so the confirmation dialog closes after recreation.
    var previewing by remember { mutableStateOf(false) }
    var admin by rememberSaveable { mutableStateOf("self") }
    var security by rememberSaveable { mutableStateOf("self_custody") }
    var vaspAddress by rememberSaveable { mutableStateOf("") }
    var acknowledge by rememberSaveable { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val asset = state.assets.firstOrNull { it.walletId == walletId }
    // In withdraw mode only networks allowing withdrawals are offered. Every other mode lists
    // networks allowing deposits.
    val networks = asset?.networks.orEmpty().filter { if (mode == "withdraw") it.withdrawals else it.deposits }
    // Null while no network is chosen or the chosen id is not in the filtered list.
    val selected = networks.firstOrNull { it.id == networkId }
    LaunchedEffect(mode) { model.ensureFresh(mode) }
    // Switching asset or mode clears the network-dependent fields.
    LaunchedEffect(walletId, mode) { networkId = ""; refresh = ""; address = "" }
    // Re-keyed on busy, details and error so the fetch is retried once a busy request ends. While
    // an error is set, nothing is fetched until the error or the network changes.
    LaunchedEffect(networkId, state.busy, state.details, state.error) {
        if (networkId.isNotBlank() && !state.busy && state.error == null && model.needsDetails(networkId)) model.details(networkId)
    }
    // Main Wallet is always offered. Other sources appear only when their flag is exactly 1, so a
    // missing key (optInt gives 0) or a null asset hides them.
    val sources = listOf("Main Wallet" to true, "P2P Wallet" to (asset?.source?.optInt("transferEnable") == 1), "USD-M Wallet" to (asset?.source?.optInt("perpetualTransferEnable") == 1), "Staking Wallet" to (asset?.source?.optInt("stakingTransferEnable") == 1), "Simple Earn Wallet" to (asset?.source?.optInt("simpleEarnTransferEnable") == 1)).filter { it.second }.map { it.first }
    // Null for blank or non-numeric input, e.g. "1,5".
    val amountDecimal = amount.toBigDecimalOrNull()
    // Only details loaded for the currently selected network are used.
    val freshDetails = state.details?.takeIf { it.optString("id") == networkId }
    // Null until details for this exact network arrive, or when they carry no dynamicFee.
    val fee = freshDetails?.optJSONObject("dynamicFee")?.money("feeInToken")
    val minimum = freshDetails?.optJSONObject("dynamicFee")?.money("minWithdraw")
    val canAct = !state.busy && !state.uncertain
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        connectedFundingItems(
            mode = mode,
            onBack = onBack,
            onHistory = onHistory,
            asset = asset,
            model = model,
            state = state,
            walletId = walletId,
            onWalletId = { walletId = it },
            amount = amount,
            onAmount = { amount = it },
            withdrawFee = withdrawFee,
            onWithdrawFee = { withdrawFee = it },
            networks = networks,
            details = freshDetails,
            authenticator = authenticator,
            sources = sources,
            canAct = canAct,
            fromWallet = fromWallet,
            onFromWallet = { fromWallet = it },
            previewing = previewing,
            onPreviewing = { previewing = it },
            networkId = networkId,
            onNetworkId = { networkId = it },
            admin = admin,
            onAdmin = { admin = it },
            security = security,
            onSecurity = { security = it },
            vaspAddress = vaspAddress,
            onVaspAddress = { vaspAddress = it },
            acknowledge = acknowledge,
            onAcknowledge = { acknowledge = it },
            selected = selected,
            scope = scope,
            clipboard = clipboard,
            fee = fee,
            minimum = minimum,
            address = address,
            onAddress = { address = it },
            refresh = refresh,
            onRefresh = { refresh = it },
            code = code,
            onCode = { code = it },
            amountDecimal = amountDecimal,
            switchingNetwork = switchingNetwork,
            onSwitchingNetwork = { switchingNetwork = it },
            memo = memo,
            onMemo = { memo = it },
        )
    }
    // previewing stays true if the asset vanishes, so the dialog reappears once the asset is back.
    if (previewing && asset != null) {
        AlertDialog(
            onDismissRequest = { previewing = false },
            confirmButton = {
                FundingConfirmButton(
                    mode = mode, model = model, asset = asset, amount = amount, fromWallet = fromWallet,
                    withdrawFee = withdrawFee, networkId = networkId, address = address, code = code,
                    authenticator = authenticator, canAct = canAct, refresh = refresh,
                    onPreviewing = { previewing = it }, onRefresh = { refresh = it },
                )
            },
            dismissButton = { FundingDismissButton(onPreviewing = { previewing = it }) },
            title = { FundingDialogTitle(mode) },
            text = {
                FundingPreview(
                    mode = mode, asset = asset, selected = selected, fee = fee, amountDecimal = amountDecimal,
                    amount = amount, fromWallet = fromWallet, withdrawFee = withdrawFee, address = address, code = code,
                )
            },
        )
    }
}

/*
 * Renders the wallet-to-wallet transfer card as a stateless form: every field value arrives as a
 * parameter and every edit leaves through a callback, so the caller owns from, to and amount. A
 * balance is looked up only for source wallets listed in WALLET_BALANCES, and that balance both
 * caps the amount and feeds the Max button.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.funding.FundingAsset
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number

/**
 * Moves one asset between two of the user's [wallets]. Review only raises [onSubmit]; the
 * transfer is sent from the confirmation that follows.
 */
@Composable
fun WalletTransferForm(
    asset: FundingAsset,
    wallets: List<String>,
    from: String,
    to: String,
    amount: String,
    enabled: Boolean,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onSwap: () -> Unit,
    onSubmit: () -> Unit,
) {
    val walletIcon: @Composable (String) -> Unit = { Icon(Icons.Outlined.AccountBalanceWallet, null, Modifier.size(22.dp), muted) }
    // The asset row carries the Main, P2P and USD-M balances; the other wallets show none and take
    // no Max.
    val available = WALLET_BALANCES[from]?.let { asset.source.money(it) }
    // Used only by the submit check. Text that is not a decimal, such as "" or "1.2.3", gives null
    // and keeps the button disabled.
    val value = amount.toBigDecimalOrNull()
    SolidCard {
        NativeChoice("From", from, wallets.map { it to it }, walletIcon, onFromChange)
        TextButton(onSwap, enabled = to.isNotBlank()) {
            Icon(Icons.Outlined.SwapVert, null)
            Text("Swap wallets")
        }
        // The To list leaves out the current source. A To picked earlier can still equal a newly
        // chosen From, and the submit check catches that with to != from.
        NativeChoice("To", to, wallets.filter { it != from }.map { it to it }, walletIcon, onToChange)
        AccountField("Amount (${asset.symbol})", amount, onAmountChange, tag = "transfer-amount", keyboardType = KeyboardType.Decimal)
        available?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Available: ${number(it)} ${asset.symbol}", Modifier.weight(1f), color = muted)
                // Max writes the full balance as plain text, so 1.5E+3 becomes "1500" and parses
                // back through the same amount path.
                TextButton({ onAmountChange(it.toPlainString()) }) { Text("Max") }
            }
        }
        // Review needs a non-blank destination that differs from the source and an amount above
        // zero, so "0" and "-1" fail. The comparison ignores scale, so "2.50" passes against a
        // balance of 2.5. When no balance is known, the amount is not capped.
        Button(
            onSubmit,
            enabled = enabled && to.isNotBlank() && to != from && value != null && value.signum() == 1 &&
                (available == null || value <= available),
        ) { Text("Review transfer") }
    }
}

/**
 * Keys must match the wallet names in wallets. The values are field names read from the asset's
 * source row.
 */
private val WALLET_BALANCES = mapOf("Main Wallet" to "balance", "P2P Wallet" to "p2pAmount", "USD-M Wallet" to "perpetualAmount")

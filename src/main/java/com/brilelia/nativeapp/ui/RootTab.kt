/*
 * Defines the five root tabs, each pairing a label with an outlined Material icon; entries and
 * ordinals follow declaration order, so reordering these lines changes any use that relies on
 * ordinals.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

enum class RootTab(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Outlined.Home),
    Markets("Markets", Icons.Outlined.BarChart),
    Trade("Trade", Icons.Outlined.SwapHoriz),
    Forex("Forex", Icons.Outlined.Public),
    Assets("Assets", Icons.Outlined.AccountBalanceWallet),
}

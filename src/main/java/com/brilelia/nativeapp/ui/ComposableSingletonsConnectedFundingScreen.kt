/*
 * Holds fixed UI pieces as top-level composable lambdas, created once and reused rather than
 * rebuilt on each recomposition. RowScope ones fit slots like a Material3 Button's content, and
 * LazyItemScope ones go to a lazy list's item call. All render constant text and read no state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.StatusNote

/**
 * JvmField exposes each value as a static field without a getter.
 */
@JvmField val OpenHistoryText: @Composable RowScope.() -> Unit = { Text("Open history") }

@JvmField val CheckedHistoryText: @Composable RowScope.() -> Unit = { Text("I checked history and balances") }

/**
 * Title plus explanation, for when a list has no assets for the action.
 */
@JvmField val NoAssetsItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("No available assets", "No assets are currently available for this action.")
}

/**
 * A lighter status note, for an asset with no enabled network.
 */
@JvmField val NoNetworkItem: @Composable LazyItemScope.() -> Unit = { StatusNote("No enabled network for this asset.") }

/**
 * Heading using the theme's titleMedium style as its own list item.
 */
@JvmField val FirstDepositQuestions: @Composable LazyItemScope.() -> Unit = {
    Text("First deposit questions", style = MaterialTheme.typography.titleMedium)
}

@JvmField val SaveDepositAnswersText: @Composable RowScope.() -> Unit = { Text("Save deposit answers") }

@JvmField val GetDepositAddressText: @Composable RowScope.() -> Unit = { Text("Get deposit address") }

@JvmField val CopyMemoText: @Composable RowScope.() -> Unit = { Text("Copy memo / tag") }

@JvmField val CopyAddressText: @Composable RowScope.() -> Unit = { Text("Copy address") }

@JvmField val SendEmailCodeText: @Composable RowScope.() -> Unit = { Text("Send email code") }

@JvmField val ReviewWithdrawalText: @Composable RowScope.() -> Unit = { Text("Review withdrawal") }

@JvmField val SaveDestinationText: @Composable RowScope.() -> Unit = { Text("Save destination") }

@JvmField val ConfirmText: @Composable RowScope.() -> Unit = { Text("Confirm") }

@JvmField val BackText: @Composable RowScope.() -> Unit = { Text("Back") }

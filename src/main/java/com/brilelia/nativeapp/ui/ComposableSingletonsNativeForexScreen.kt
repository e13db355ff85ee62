/*
 * Holds fixed pieces of Compose UI for a Forex trading screen as ready-made lambdas: icons, button
 * labels, loading indicators, empty states, notes and captions. Each property is built once, when
 * the object is first used, and the same lambda is then reused, so callers can pass one stable
 * instance to Compose slots on every recomposition. The receiver type shows which kind of slot
 * each lambda fits. RowScope lambdas match Material 3 button content. LazyItemScope lambdas match
 * lazy-list item bodies. Receiver-less lambdas fit icon, title and body parameters. None of the
 * lambdas reads state, so each one always draws the same thing.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

object ComposableSingletonsNativeForexScreen {
    @JvmField
    internal val ArrowBackIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back")
    }

    @JvmField
    internal val RefreshIcon: @Composable () -> Unit = @Composable {
        // Only this icon sets a tint. The other icons take the Material 3 default, the current
        // LocalContentColor, so they follow the colour of whatever surrounds them.
        Icon(Icons.Outlined.Refresh, "Refresh Forex", tint = muted)
    }

    @JvmField
    internal val CheckSameRequestText: @Composable RowScope.() -> Unit = @Composable {
        Text("Check same request")
    }

    @JvmField
    internal val PreviousPairIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.ChevronLeft, "Previous Forex pair")
    }

    @JvmField
    internal val NextPairIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.ChevronRight, "Next Forex pair")
    }

    @JvmField
    internal val StatisticsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Statistics")
    }

    @JvmField
    internal val DetailsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Details")
    }

    @JvmField
    internal val DoneText: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }

    @JvmField
    internal val LoadingBox: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = gold)
        }
    }

    @JvmField
    internal val RetryHistoryText: @Composable RowScope.() -> Unit = @Composable {
        Text("Retry history")
    }

    @JvmField
    internal val EmptyHistoryState: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState("No price history available", "Choose another interval or refresh.")
    }

    @JvmField
    internal val ZoomOutIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Remove, "Zoom out")
    }

    @JvmField
    internal val ZoomInIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.Add, "Zoom in")
    }

    @JvmField
    internal val LatestText: @Composable RowScope.() -> Unit = @Composable {
        Text("Latest")
    }

    @JvmField
    internal val LinearProgressItem: @Composable LazyItemScope.() -> Unit = @Composable {
        // This is an indeterminate bar, because no progress value is passed. It animates without
        // needing a percentage.
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
    }

    @JvmField
    internal val ChartCaption: @Composable LazyItemScope.() -> Unit = @Composable {
        // This is a small caption in the muted colour, set in the theme's bodySmall style. It
        // explains the time zone and the price basis of the chart next to it.
        Text(
            "UTC · Bid-price chart · Broker tick volume counts price updates, not traded quantity.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }

    @JvmField
    internal val OpenTradeTicketText: @Composable RowScope.() -> Unit = @Composable {
        Text("Open trade ticket")
    }

    @JvmField
    internal val SignInToTradeText: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign in to trade")
    }

    @JvmField
    internal val MarketClosedNote: @Composable LazyItemScope.() -> Unit = @Composable {
        // Both notes are static. Whether to show them depends on the market state, and that
        // decision sits wherever these items are added to the list.
        StatusNote("Market closed. Last quotes are shown for reference.")
    }

    @JvmField
    internal val WaitingQuoteNote: @Composable LazyItemScope.() -> Unit = @Composable {
        StatusNote(
            "Waiting for a current executable quote. Displayed prices are retained."
        )
    }

    @JvmField
    internal val ConfirmForexOrderText: @Composable () -> Unit = @Composable {
        Text("Confirm Forex order")
    }

    @JvmField
    internal val BackOrderText: @Composable RowScope.() -> Unit = @Composable {
        Text("Back")
    }

    @JvmField
    internal val PlaceOrderText: @Composable RowScope.() -> Unit = @Composable {
        Text("Place order")
    }

    @JvmField
    internal val SignInToViewOrdersText: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign in to view orders")
    }

    @JvmField
    internal val OrdersLoadingBar: @Composable LazyItemScope.() -> Unit = @Composable {
        // This renders exactly like LinearProgressItem and WalletLoadingBar. Because each is its
        // own field, changing one leaves the other two as they are.
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
    }

    @JvmField
    internal val ViewMoreText: @Composable RowScope.() -> Unit = @Composable {
        Text("View more")
    }

    @JvmField
    internal val CancelOrderOutlinedText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel order")
    }

    @JvmField
    internal val CancelPendingTitle: @Composable () -> Unit = @Composable {
        Text("Cancel pending order?")
    }

    /**
     * This is a receiver-less body for the cancel confirmation, paired with CancelPendingTitle. It
     * describes the outcome only when cancellation succeeds.
     */
    @JvmField
    internal val CancelPendingBody: @Composable () -> Unit = @Composable {
        Text(
            "The server releases the remaining held funds to your Forex wallet if cancellation succeeds."
        )
    }

    @JvmField
    internal val CancelOrderTextButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel order")
    }

    @JvmField
    internal val KeepOrderText: @Composable RowScope.() -> Unit = @Composable {
        Text("Keep order")
    }

    @JvmField
    internal val SignInWalletText: @Composable RowScope.() -> Unit = @Composable {
        Text("Sign in to view Forex wallet")
    }

    @JvmField
    internal val ForexWalletHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        // The lambda emits two Text nodes without a Column of its own. How they are arranged
        // therefore depends on the layout that runs this item lambda.
        Text("Forex wallet", style = MaterialTheme.typography.titleLarge)
        Text(
            "Balances are separate from Spot. Transfer the same currency between wallets before trading.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
    }

    @JvmField
    internal val WalletLoadingBar: @Composable LazyItemScope.() -> Unit = @Composable {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = gold)
    }

    @JvmField
    internal val TransferFundsText: @Composable RowScope.() -> Unit = @Composable {
        Text("Transfer funds")
    }

    @JvmField
    internal val ConvertSpotText: @Composable RowScope.() -> Unit = @Composable {
        Text("Convert Spot funds")
    }

    @JvmField
    internal val BackToBalancesText: @Composable RowScope.() -> Unit = @Composable {
        Text("Back to balances")
    }

    @JvmField
    internal val WalletUnavailableState: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyState("Forex balances unavailable", "Refresh your account to load the wallet.")
    }

    @JvmField
    internal val RecentTransfersHeading: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionHeading("Recent transfers")
    }

    @JvmField
    internal val TransferText: @Composable RowScope.() -> Unit = @Composable {
        Text("Transfer")
    }

    @JvmField
    internal val ConfirmWalletTransferTitle: @Composable () -> Unit = @Composable {
        Text("Confirm wallet transfer")
    }

    @JvmField
    internal val BackWalletText: @Composable RowScope.() -> Unit = @Composable {
        Text("Back")
    }
}

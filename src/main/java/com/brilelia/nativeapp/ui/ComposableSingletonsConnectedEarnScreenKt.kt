/*
 * Keeps fixed composable lambdas for the Earn flow as object properties, so each is built once and
 * reused: loading and empty-state bodies for lazy list items, and plain text labels for Row-scoped
 * slots.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brilelia.nativeapp.ui.design.EmptyState

internal object ComposableSingletonsConnectedEarnScreenKt {
    /**
     * Has no progress value, so the full-width bar runs indeterminately.
     */
    val lambda_12972322: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Label text only; any checked or enabled state belongs to the slot that receives it.
     */
    val reviewedHoldingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "I reviewed holdings and balances")
    }

    val lambda_721481791: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "No Earn products available",
            text = "Only products enabled by the server appear here.",
        )
    }

    val lambda_1161477772: @Composable RowScope.() -> Unit = {
        Text(text = "Review subscription")
    }

    /**
     * Empty state for holdings, separate from the products one above.
     */
    val lambda_1886187586: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "No Earn holdings",
            text = "Your subscriptions and maturity dates appear here.",
        )
    }

    val lambda_412702180: @Composable RowScope.() -> Unit = {
        Text(text = "Redeem flexible holding")
    }

    val lambda_1369457414: @Composable RowScope.() -> Unit = {
        Text(text = "Confirm")
    }

    val lambda_1856531140: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }
}

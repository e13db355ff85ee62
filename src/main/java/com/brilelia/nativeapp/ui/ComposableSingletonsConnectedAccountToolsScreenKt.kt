/*
 * Holds fixed pieces of UI for a screen of account tools: export snapshot prompts, loading bars,
 * an empty export list and account closure warnings. Each piece is a composable lambda stored in a
 * field of one object, so it is built once and every read returns the same instance. No lambda
 * captures state; they use only fixed strings, the theme typography and the shared muted color.
 * The one link between them is that the last field wraps the closure notice card defined first.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.muted

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsConnectedAccountToolsScreenKt {
    // Card content explaining what to settle before closing the account.
    @JvmField
    val lambda143401628: @Composable ColumnScope.() -> Unit = {
        Text("Before you close your account", style = MaterialTheme.typography.titleMedium)
        Text(
            "Withdraw balances and resolve active products first. Closing signs you out of every device. Required financial and compliance records are retained.",
            color = muted,
        )
    }

    @JvmField
    val lambda358857431: @Composable () -> Unit = {
        Text("Close this account?")
    }

    @JvmField
    val lambda383671583: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    @JvmField
    val lambda728499745: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    @JvmField
    val lambda734403731: @Composable RowScope.() -> Unit = {
        Text("Review account closure")
    }

    @JvmField
    val lambda976062697: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Draws the same full-width indeterminate bar as the previous field, but as a separate
     * instance.
     */
    @JvmField
    val lambda987881208: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    @JvmField
    val lambda1064186233: @Composable RowScope.() -> Unit = {
        Text("I reviewed export history")
    }

    @JvmField
    val lambda1080490635: @Composable RowScope.() -> Unit = {
        Text("Create export")
    }

    @JvmField
    val lambda1408726646: @Composable () -> Unit = {
        Text("You will be signed out and access revoked. The server rechecks balances and active products before closure. Financial records will be retained.")
    }

    @JvmField
    val lambda1736429940: @Composable RowScope.() -> Unit = {
        Text("Save CSV")
    }

    @JvmField
    val lambda1903364288: @Composable RowScope.() -> Unit = {
        Text("Keep account")
    }

    @JvmField
    val lambdaNeg196374142: @Composable RowScope.() -> Unit = {
        Text("Close account")
    }

    /**
     * The limits in this text are only displayed; nothing here enforces the 12 months, the 50
     * exports or the 7-day expiry.
     */
    @JvmField
    val lambdaNeg274364392: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Completed days only, up to 12 months per snapshot and 50 exports per month. " +
                "Downloads expire after 7 days. Large exports require a narrower range. " +
                "A ledger statement reports recorded account changes.",
            color = muted,
        )
    }

    @JvmField
    val lambdaNeg568249046: @Composable () -> Unit = {
        Text("Create export snapshot?")
    }

    @JvmField
    val lambdaNeg575256472: @Composable RowScope.() -> Unit = {
        Text("I reviewed account status")
    }

    @JvmField
    val lambdaNeg1975823283: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No exports yet", "Create an export to download your account records.")
    }

    /**
     * Wraps the closure checklist from the first field in a SolidCard, and reads that field only
     * when this lambda is composed.
     */
    @JvmField
    val lambdaNeg1996604387: @Composable LazyItemScope.() -> Unit = {
        SolidCard(content = lambda143401628)
    }
}

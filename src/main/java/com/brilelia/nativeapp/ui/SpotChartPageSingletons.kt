/*
 * Keeps the spot chart page's icons and text labels as composable lambdas in object properties, so
 * each read returns one shared lambda instance rather than a fresh one per call site. Plain
 * lambdas fit icon slots, while the RowScope ones fill content parameters typed with a RowScope
 * receiver.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brilelia.nativeapp.ui.design.muted

internal object SpotChartPageSingletons {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back to trading",
        )
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = "Refresh chart",
        )
    }

    /**
     * Unlike the other labels, which take the surrounding default color, this one is drawn in the
     * muted design color.
     */
    internal val infoText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Info",
            color = muted,
        )
    }

    internal val moreButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "More",
        )

        Icon(
            imageVector = Icons.Outlined.ArrowDropDown,
            contentDescription = null,
        )
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry chart",
        )
    }

    /**
     * Icon-only lambdas set a content description, since nothing else in them gives accessibility
     * services a label.
     */
    internal val zoomInIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = "Zoom in",
        )
    }

    internal val zoomOutIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Remove,
            contentDescription = "Zoom out",
        )
    }

    internal val latestText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Latest",
        )
    }

    internal val buyText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Buy",
        )
    }

    internal val sellText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sell",
        )
    }

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done",
        )
    }
}

/*
 * Holds fixed composable lambdas, icons, button labels, a loading bar and a slider track, as
 * fields of one object, so each is built once when the object is first used. Callers hand them to
 * Compose slot parameters instead of writing new lambdas inline. The receiver type of each field
 * decides which slot it fits: plain icon or text slots, RowScope slots such as Material3 button
 * content, a LazyItemScope item block, or a track slot that receives a SliderState. No field holds
 * mutable state, so no call order matters.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CandlestickChart
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

// Capture-free composable lambdas shared by the web spot screen.
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsWebSpotScreen {
    /**
     * Each body stays capture-free, so one instance serves every call.
     */
    internal val servicesIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Menu, "Trading services")
    }

    /**
     * The second argument is the icon's content description, which accessibility services read
     * aloud.
     */
    internal val chartIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CandlestickChart, "Open chart")
    }

    internal val accountIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PersonOutline, "Trading account")
    }

    /**
     * With no progress value, the indicator is indeterminate; the LazyItemScope receiver means it
     * can only be used as a lazy list item's content.
     */
    internal val loadingBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.Companion.fillMaxWidth(), color = gold)
    }

    internal val tradingPurposeLabel: @Composable () -> Unit = {
        Text("Purpose of trading")
    }

    internal val firstTradeTitle: @Composable () -> Unit = {
        Text("Before your first spot trade")
    }

    /**
     * RowScope-receiver labels fit button content slots.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Disconnect Android")
    }

    internal val refreshBalancesLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh balances")
    }

    internal val refreshConnectionLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh connection")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val logInToViewOrdersLabel: @Composable RowScope.() -> Unit = {
        Text("Log in to view orders")
    }

    internal val cancelOrderLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel order")
    }

    /**
     * Convert and P2P use the muted color, while the other labels take the default color of their
     * slot.
     */
    internal val convertLabel: @Composable RowScope.() -> Unit = {
        Text("Convert", color = muted)
    }

    internal val p2pLabel: @Composable RowScope.() -> Unit = {
        Text("P2P", color = muted)
    }

    internal val confirmOrderLabel: @Composable RowScope.() -> Unit = {
        Text("Confirm order")
    }

    /**
     * Draws a 3 dp track with no stop indicator and no gap beside the thumb.
     */
    internal val thinSliderTrack: @Composable (SliderState) -> Unit = { state ->
        SliderDefaults.Track(
            state,
            modifier = Modifier.Companion.height(3.dp),
            drawStopIndicator = null,
            thumbTrackGapSize = 0.dp
        )
    }
}

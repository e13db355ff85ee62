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
    internal val `lambda$-847632323`: @Composable () -> Unit = {
        // The second argument is the content description that accessibility services read for this
        // icon.
        Icon(Icons.Outlined.Menu, "Trading services")
    }

    internal val `lambda$1619527206`: @Composable () -> Unit = {
        Icon(Icons.Outlined.CandlestickChart, "Open chart")
    }

    internal val `lambda$436176143`: @Composable () -> Unit = {
        Icon(Icons.Outlined.PersonOutline, "Trading account")
    }

    /**
     * Takes a LazyItemScope receiver so it can serve as lazy list item content; the scope is
     * unused. With no progress value the bar is indeterminate and spans the full item width.
     */
    internal val `lambda$1035256580`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.Companion.fillMaxWidth(), color = gold)
    }

    internal val `lambda$-1128530330`: @Composable () -> Unit = {
        Text("Purpose of trading")
    }

    internal val `lambda$1644298967`: @Composable () -> Unit = {
        Text("Before your first spot trade")
    }

    /**
     * The RowScope receiver matches button content slots; each of these labels ignores it.
     */
    internal val `lambda$-2036183403`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    internal val `lambda$1523722508`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1217271872`: @Composable RowScope.() -> Unit = {
        Text("Disconnect Android")
    }

    internal val `lambda$624784224`: @Composable RowScope.() -> Unit = {
        Text("Refresh balances")
    }

    internal val `lambda$-97686891`: @Composable RowScope.() -> Unit = {
        Text("Refresh connection")
    }

    internal val `lambda$-255825448`: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    internal val `lambda$1679838579`: @Composable RowScope.() -> Unit = {
        Text("Log in to view orders")
    }

    internal val `lambda$-523033620`: @Composable RowScope.() -> Unit = {
        Text("Cancel order")
    }

    /**
     * Drawn in muted, unlike the default-colored labels in the other slots.
     */
    internal val `lambda$-1100963454`: @Composable RowScope.() -> Unit = {
        Text("Convert", color = muted)
    }

    internal val `lambda$580094315`: @Composable RowScope.() -> Unit = {
        Text("P2P", color = muted)
    }

    internal val `lambda$1771710167`: @Composable RowScope.() -> Unit = {
        Text("Confirm order")
    }

    /**
     * Custom slider track drawn at 3.dp high, with no stop dot at the end and no gap between thumb
     * and track, so the bar runs unbroken under the thumb. The state is passed through so the
     * filled part follows the current value.
     */
    internal val `lambda$2107034960`: @Composable (SliderState) -> Unit = { state ->
        SliderDefaults.Track(
            state,
            modifier = Modifier.Companion.height(3.dp),
            drawStopIndicator = null,
            thumbTrackGapSize = 0.dp
        )
    }
}

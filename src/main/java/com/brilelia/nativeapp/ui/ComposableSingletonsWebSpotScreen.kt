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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

// Capture-free composable lambdas shared by the web spot screen.
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsWebSpotScreen {
    /**
     * tracked = false skips recomposition tracking for this lambda, which holds only while the
     * body reads no changing state; keep each body capture-free. The key is a fixed Int that
     * differs from every other key in this object. The cast to Function2 is the unchecked cast
     * allowed by the annotation on the object.
     */
    internal val `lambda$-847632323`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -847632323,
        tracked = false,
    ) @Composable {
        // The second argument is the content description that accessibility services read for this
        // icon.
        Icon(Icons.Outlined.Menu, "Trading services")
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1619527206`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1619527206,
        tracked = false,
    ) @Composable {
        Icon(Icons.Outlined.CandlestickChart, "Open chart")
    } as Function2<Composer, Int, Unit>

    internal val `lambda$436176143`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 436176143,
        tracked = false,
    ) @Composable {
        Icon(Icons.Outlined.PersonOutline, "Trading account")
    } as Function2<Composer, Int, Unit>

    /**
     * Takes a LazyItemScope receiver so it can serve as lazy list item content; the scope is
     * unused. With no progress value the bar is indeterminate and spans the full item width.
     */
    internal val `lambda$1035256580`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1035256580,
        tracked = false,
    ) @Composable { _: LazyItemScope ->
        LinearProgressIndicator(modifier = Modifier.Companion.fillMaxWidth(), color = gold)
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$-1128530330`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1128530330,
        tracked = false,
    ) @Composable {
        Text("Purpose of trading")
    } as Function2<Composer, Int, Unit>

    internal val `lambda$1644298967`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1644298967,
        tracked = false,
    ) @Composable {
        Text("Before your first spot trade")
    } as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver matches button content slots; each of these labels ignores it.
     */
    internal val `lambda$-2036183403`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -2036183403,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Back")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1523722508`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1523722508,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Cancel")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1217271872`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1217271872,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Disconnect Android")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$624784224`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 624784224,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Refresh balances")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-97686891`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -97686891,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Refresh connection")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-255825448`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -255825448,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Retry")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1679838579`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1679838579,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Log in to view orders")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$-523033620`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -523033620,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Cancel order")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Drawn in muted, unlike the default-colored labels in the other slots.
     */
    internal val `lambda$-1100963454`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1100963454,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Convert", color = muted)
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$580094315`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 580094315,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("P2P", color = muted)
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1771710167`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1771710167,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text("Confirm order")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Custom slider track drawn at 3.dp high, with no stop dot at the end and no gap between thumb
     * and track, so the bar runs unbroken under the thumb. The state is passed through so the
     * filled part follows the current value.
     */
    internal val `lambda$2107034960`: Function3<SliderState, Composer, Int, Unit> = composableLambdaInstance(
        key = 2107034960,
        tracked = false,
    ) @Composable { state: SliderState ->
        SliderDefaults.Track(
            state,
            modifier = Modifier.Companion.height(3.dp),
            drawStopIndicator = null,
            thumbTrackGapSize = 0.dp
        )
    } as Function3<SliderState, Composer, Int, Unit>
}

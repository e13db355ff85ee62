/*
 * Supplies fixed pieces of content for a market detail screen: a loading bar, status notes,
 * empty-state messages, short labels and a bottom spacer. Each piece is a lambda stored once in a
 * field of this object and captures nothing, so callers can reuse the same instance. The receiver
 * type shows where each piece goes: LazyItemScope ones are lazy list item content, RowScope ones
 * fill row slots, and the one without a receiver fits a plain content slot. None of them reads or
 * shares state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.StatusNote

/** Holds the capture-free composable lambdas used by the market detail screen. */
object ComposableSingletonsMarketDetailScreenKt {
    /**
     * A LinearProgressIndicator given no progress value animates without end, so it signals
     * loading without showing how far along it is.
     */
    internal val `lambda$928813188`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val `lambda$-1843739961`: @Composable LazyItemScope.() -> Unit = {
        StatusNote("Chart delayed or history incomplete \u00b7 Last close is not an executable quote.")
    }

    internal val `lambda$-764704912`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No candles for this interval", "Choose another interval or refresh.")
    }

    /**
     * Shown when the order book comes back with no entries, which is a different case from a
     * failed load.
     */
    internal val `lambda$1188156260`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("No open liquidity", "The server returned an empty book.")
    }

    internal val `lambda$915231775`: @Composable LazyItemScope.() -> Unit = {
        StatusNote("Not available yet")
    }

    internal val `lambda$1983616352`: @Composable RowScope.() -> Unit = {
        Text("Open trade workspace")
    }

    /**
     * The spacer is as tall as the navigation bar inset, so the last list item can scroll past the
     * system bar; the height is zero when there is no such bar.
     */
    internal val `lambda$-493285441`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
    }

    internal val `lambda$-1026236975`: @Composable RowScope.() -> Unit = {
        Text("Done")
    }

    /**
     * This one has no receiver, so it fits slots that take a plain composable, unlike the
     * row-scoped labels.
     */
    internal val `lambda$410665372`: @Composable () -> Unit = {
        Text("Chart display")
    }
}

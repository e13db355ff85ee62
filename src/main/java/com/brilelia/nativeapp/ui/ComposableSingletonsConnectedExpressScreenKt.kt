/*
 * Holds fixed composable lambdas as shared values: a full-width progress bar and a muted notice
 * for lazy-list items, and five one-line labels for row-scoped slots such as button contents.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brilelia.nativeapp.ui.design.muted

// Shared, state-free composable lambdas used by the connected Express screen.
internal object ComposableSingletonsConnectedExpressScreenKt {
    /**
     * No progress value is passed, so the bar is indeterminate and animates rather than showing a
     * fraction.
     */
    internal val `lambda$_1576483410`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The RowScope receiver lets these bodies drop into row-based slots; each renders only a fixed
     * label and reads no state.
     */
    internal val `lambda$1155346206`: @Composable RowScope.() -> Unit = {
        Text("I checked my orders")
    }

    internal val `lambda$_911633798`: @Composable RowScope.() -> Unit = {
        Text("Get quotes")
    }

    internal val `lambda$_1216823176`: @Composable RowScope.() -> Unit = {
        Text("Continue payment and track order")
    }

    /**
     * The muted colour sets this notice apart from the row labels, which keep the default text
     * colour.
     */
    internal val `lambda$_726328305`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Express matches available P2P offers. Review payment details and the payment window before confirming.",
            color = muted
        )
    }

    internal val `lambda$_1132796841`: @Composable RowScope.() -> Unit = {
        Text("Confirm")
    }

    internal val `lambda$2026226009`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
